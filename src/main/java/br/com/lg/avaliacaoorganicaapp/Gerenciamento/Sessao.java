/*
 * Keeps one shared session object holding the access token, environment, logged person, tenant,
 * portal URL and the two message maps that Mensagens reads. getInstancia builds it lazily on the
 * first call, and reiniciar swaps in a fresh one, so a reference kept from before a reset still
 * points at the old object. Building it reads the default messages from an asset through App's
 * context, so App must already be set up. Custom messages stay empty until
 * setMensagensPersonalizadas is called.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton que guarda dados da sessão atual
 */
public class Sessao implements Serializable {

    /**
     * The static fields live outside the instance. reiniciar keeps cookieParaBalanceamento and
     * acessos, and Java serialization of a Sessao carries none of them.
     */
    private static Sessao instancia;
    private String ambiente;
    private String tokenAcesso;
    private Map<String, String> mensagensPersonalizadas;
    /**
     * Starts true, and nothing in this class changes it.
     */
    private static boolean inicializado = true;
    private boolean possuiPermissao;
    private Map<String, String> mensagensPadrao;
    private Pessoa pessoa;
    /**
     * The field names are the keys of the session saved as JSON (CacheManager.saveSession), so
     * they stay as they are: idUsuario holds the portal URL, versaoApp the tenant and logado
     * whether the demonstration is running.
     */
    private String idUsuario;

    private String versaoApp;

    private static String cookieParaBalanceamento;
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private static Map<String, String> acessos = new HashMap<>();
    private boolean logado;

    // private construtor para forçar uma única instância
    private Sessao() {

        // Both maps start empty, so lookups work before anything is loaded; if reading the asset
        // throws IOException, the default map stays empty.
        mensagensPersonalizadas = new HashMap<>(0);

        mensagensPadrao = new HashMap<>(0);

        try {
            Context ctx = App.getInstance();
            String jsonMessages = AssetResources.loadStringAsset(ctx, AssetResources.JSON_STRINGS_DIR, "strings_default.json");
            // getClass() gives Gson the raw HashMap class, so the top-level keys of the JSON
            // object become the map's keys.
            mensagensPadrao = JsonUtil.fromJson(jsonMessages, mensagensPadrao.getClass());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getCookieParaBalanceamento() {
        return cookieParaBalanceamento;
    }

    /**
     * Creates the instance on the first call, which also loads the default messages; later calls
     * return the same object until reiniciar runs.
     */
    public static Sessao getInstancia() {
        if (instancia == null) {
            instancia = new Sessao();
        }

        return instancia;
    }

    public static boolean isInicializado() {
        return inicializado;
    }

    /**
     * Drops the token, person, tenant, custom messages and all other instance state, and reloads
     * the defaults from the asset.
     */
    public static Sessao reiniciar() {
        instancia = new Sessao();
        return instancia;
    }

    @SuppressLint("WrongConstant")
    public static void definirAcessos(@NonNull List<String> recursos) {
    }

    @SuppressLint("WrongConstant")
    public static void definirRecursos(@NonNull List<String> recursos) {
    }

    public static void setCookieParaBalanceamento(String cookieParaBalanceamento) {
        Sessao.cookieParaBalanceamento = cookieParaBalanceamento;
    }

    public static void definirPlataforma(String plataforma) {
    }

    public String getAmbiente() {
        return ambiente;
    }

    public String getTokenAcesso() {
        return tokenAcesso;
    }

    public Map<String, String> getMensagensPersonalizadas() {
        return mensagensPersonalizadas;
    }

    public Map<String, String> getMensagensPadrao() {
        return mensagensPadrao;
    }

    public Pessoa getPessoa() {
        return pessoa;
    }

    public String getUrlPortal() {
        return idUsuario;
    }

    public String getTenant() {
        return versaoApp;
    }

    public boolean isModoDemonstracao() {
        return logado;
    }

    public boolean isPossuiPermissao() {
        return possuiPermissao;
    }

    public void setModoDemonstracao(boolean modoDemonstracao) {
        this.logado = modoDemonstracao;
    }

    public void setTenant(String tenant) {
        this.versaoApp = tenant;
    }

    public void setAmbiente(String ambiente) {
        this.ambiente = ambiente;
    }

    public void setTokenAcesso(String tokenAcesso) {
        this.tokenAcesso = tokenAcesso;
    }

    /**
     * The given map replaces the current one as it is; getMensagem calls get on it on every
     * lookup, so it must not be null.
     */
    public void setMensagensPersonalizadas(Map<String, String> mensagensPersonalizadas) {
        this.mensagensPersonalizadas = mensagensPersonalizadas;
    }

    public void setMensagensPadrao(Map<String, String> mensagensPadrao) {
        this.mensagensPadrao = mensagensPadrao;
    }

    public void setPessoa(Pessoa pessoa) {
        this.pessoa = pessoa;
    }

    public void setUrlPortal(String urlPortal) {
        this.idUsuario = urlPortal;
    }

    public void setPossuiPermissao(boolean possuiPermissao) {
        this.possuiPermissao = possuiPermissao;
    }
}
