/*
 * Application subclass that registers a LifecycleListener on the process lifecycle at startup and
 * keeps a static reference to itself.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import br.com.lg.avaliacaoorganicaapp.Listeners.LifecycleListener;

public class App extends Application{

  private static App instance;

  /**
   * Returns null until onCreate has run.
   */
  public static App getInstance(){
    return instance;
  }
  @Override
  public void onCreate() {
    super.onCreate();

    ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleListener());
    // Grava referência para instância da aplicação.
    instance = this;
  }
}
