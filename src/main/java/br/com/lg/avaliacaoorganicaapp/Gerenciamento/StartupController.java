/*
 * Drives app startup: it reads the stored portal settings and credentials, loads the remote
 * configuration, and logs in with the saved credentials. On success it opens MainActivity;
 * otherwise it shows the welcome and login screens. Control passes from start to
 * loadConfiguration, applyConfiguration, loginRemotely and handleAuthentication, with each step
 * continuing in a callback. A failed step ends on the welcome fragment, and missing credentials or
 * a rejected login also add the login fragment above it. start must run first, because it sets the
 * activity and credentials that the callbacks use.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.net.request.ServiceFactory;
import app.cache.Analytics;
import app.cache.CacheManager;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Autenticacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Configuracao;
import br.com.lg.avaliacaoorganicaapp.R;
import br.com.lg.avaliacaoorganicaapp.Tela.AutenticacaoFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.CarregaPortalFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;

public class StartupController{

  private String username, password;
  private AppCompatActivity activity;

  /**
   * Adds the login fragment over the container with a back-stack entry, so Back removes it and
   * shows the fragment beneath. Only the pop transition is animated. When a response is given, it
   * goes into the fragment's arguments.
   */
  private void showLoginFragment(Autenticacao data ){
    AutenticacaoFragment fragment = new AutenticacaoFragment();
    if ( data != null ){
      Bundle bundle = new Bundle();
      bundle.putSerializable( "KEY_RESPOSTA_AUTENTICACAO", data );
      fragment.setArguments(bundle);
    }
    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
    transaction.addToBackStack(null);
    transaction.setCustomAnimations(
            0, 0
          , R.anim.slide_down_enter, R.anim.slide_down_exit
    );
    transaction.add(R.id.container, fragment );
    transaction.commit();
  }

  private void showWelcomeFragment(){
    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
    // Replace swaps out whatever is in the container. Callers run this before showLoginFragment so
    // that the login screen stacks above the welcome screen.
    transaction.replace(R.id.container, new CarregaPortalFragment());
    transaction.commit();
  }

  private void loginRemotely(){
    ServiceFactory.newFeedbackService().authenticate(username, password,
            new ResultCallback<Resposta<Autenticacao>>(){
              @Override
              public void onResult(Resposta<Autenticacao> result){
                // The analytics event is recorded for every successful response, even when
                // handleAuthentication then shows the login screen.
                if (result.isSucesso()) {
                  handleAuthentication(result.getDados());
                  Analytics.trackUserEvent(App.getInstance().getApplicationContext(), Analytics.screenLogin);
                }
                else{
                  showWelcomeFragment();
                  showLoginFragment(null);
                }
              }
            });
  }

  private void loadConfiguration(){
    // The catch covers only exceptions thrown while starting the request, not failures that reach
    // the callback.
    try{
      ServiceFactory.newFeedbackLoader().loadConfig(new ResultCallback<Resposta<Configuracao>>(){
        @Override
        public void onResult(Resposta<Configuracao> result){
          if (result.isSucesso())
            applyConfiguration(result.getDados());
          else
            showWelcomeFragment();
        }
      });
    }catch (Exception erro){
      Log.d("ErroAutomatizacao", String.valueOf(erro.getMessage()));
      showWelcomeFragment();
    }
  }

  private void handleAuthentication(Autenticacao data){
    // A session needs both the authenticated flag and a person. Otherwise the response is passed
    // to the login fragment.
    if (data.isEstaAutenticado() && data.getPessoa() != null){
      Sessao.getInstancia().setPessoa(data.getPessoa());
      Sessao.getInstancia().setTokenAcesso(data.getIdSessao());

      // The session is saved before MainActivity starts, and finish removes this activity so that
      // Back does not return to it.
      CacheManager.saveSession(activity);
      Sessao.getInstancia().setPossuiPermissao(true);
      Intent i = new Intent(activity, MainActivity.class);
      activity.startActivity(i);
      activity.finish();
    }
    else{
      showWelcomeFragment();
      showLoginFragment(data);
    }
  }

  private void applyConfiguration(Configuracao data){
    ConfigApplier.applyConfiguration(activity, data);

    // Logging in needs both a stored user and a stored password. If either is missing, the user is
    // sent to the login screen.
    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
      loginRemotely();
    }
    else{
      showWelcomeFragment();
      showLoginFragment(null);
    }
  }

  public void start(AppCompatActivity activity, boolean recarregarDadosPortal){
    this.activity = activity;

    final String storedUrl = AppPreferences.getString(activity, "KEY_PORTAL");
    final String tenant = AppPreferences.getString(activity, "KEY_TENANT");
    // The environment value is read from the KEY_EMPRESA entry.
    final String ambiente = AppPreferences.getString(activity, "KEY_EMPRESA");
    username = AppPreferences.getString(activity, "KEY_USUARIO");
    password = AppPreferences.getString(activity, "KEY_SENHA");

    // Skips the reload when the caller asks it to, or when the URL or tenant was never stored. The
    // environment may be empty and is still applied.
    if (!recarregarDadosPortal || TextUtils.isEmpty(storedUrl) || TextUtils.isEmpty(tenant)){
      showWelcomeFragment();
    }
    else{
      ConfigApplier.applyServerSettings(storedUrl, tenant, ambiente);
      loadConfiguration();
    }
  }
}
