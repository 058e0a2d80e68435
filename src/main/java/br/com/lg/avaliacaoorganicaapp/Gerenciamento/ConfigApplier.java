/*
 * Applies server data to app state. applyConfiguration saves branding to preferences and puts
 * messages and the cookie in the session; applyServerSettings only sets session fields, without
 * saving them.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.content.Context;

import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Configuracao;

public class ConfigApplier{

  public static void applyConfiguration(Context context, Configuracao data){
    AppPreferences.saveBranding(context, data);
    Sessao.getInstancia().setMensagensPersonalizadas(data.getStrings());
    Sessao.setCookieParaBalanceamento(data.getCookieParaBalanceamento());
  }

  public static void applyServerSettings(String url, String tenant, String ambiente){
    Sessao.getInstancia().setUrlPortal(url);
    Sessao.getInstancia().setTenant(tenant);
    Sessao.getInstancia().setAmbiente(ambiente);
  }
}
