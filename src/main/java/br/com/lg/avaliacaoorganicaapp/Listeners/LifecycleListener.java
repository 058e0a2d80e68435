package br.com.lg.avaliacaoorganicaapp.Listeners;

import android.text.format.DateUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.net.request.ServiceFactory;
import app.cache.CacheManager;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;

import java.util.Timer;
import java.util.TimerTask;

public class LifecycleListener  implements LifecycleObserver {

    Timer timer;

    /**
     * The session is saved only outside the demonstration. Failures are ignored, and the
     * timer is still scheduled.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {

        //Apenas fora da demonstração e se houver uma pessoa ativa
        if (!Sessao.getInstancia().isModoDemonstracao() && Sessao.getInstancia().getPessoa() != null) {
            try {
                CacheManager.saveSession(App.getInstance().getBaseContext());
            }catch (Exception e){
            }
        }

        // Detectando s o aplicativo está em background ou não

        timer = new Timer();
        // This runs on the Timer's own thread, 60000 ms after the stop, unless onMoveToForeground
        // cancels it first.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                //Executa a chamada abaixo apenas se permanecer em background por mais de 60 segundos
                ServiceFactory.newFeedbackService().logout();
            }
        };
        //Agenda a execução de toca após 60 segundos
        timer.schedule(timerTask, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * The cached session is restored only when none is loaded. Cancelling the timer here keeps
     * logout from running after a quick return.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {

        //Apenas fora da demonstração e se não houver pessoa carregada
        if (!Sessao.getInstancia().isModoDemonstracao() && Sessao.getInstancia().getPessoa() == null) {
            try {
                CacheManager.restoreSession(App.getInstance().getBaseContext());
            }catch (Exception e){
                if(timer != null){
                    timer.cancel();
                }
            }
        }

        //Cancelar uma possível execução agendada
        if(timer != null){
            timer.cancel();
        }
    }
}
