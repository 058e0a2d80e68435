package br.com.lg.avaliacaoorganicaapp.Tela;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ImageFileStorage;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Autenticacao;
import br.com.lg.avaliacaoorganicaapp.R;
import app.cache.CacheManager;
import app.cache.NetworkUtils;
import app.cache.ThemeColors;
import app.cache.UiHelper;
import app.net.request.ServiceFactory;

import com.google.android.material.snackbar.Snackbar;

import java.net.URLEncoder;

/**
 * Fragment que realiza a autenticação do usuário por meio de login e senha.
 */
public class AutenticacaoFragment extends Fragment {

    private View viewRaiz;
    private LoadingDialogFragment dialogoProgresso;

    private EditText campoUsuario;
    private EditText campoSenha;
    private SwitchCompat swManterConectado;
    private TextView linkPrimeiroAcesso, linkEsqueciSenha, botaoEntrar;

    View.OnClickListener listenerLinks = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btPrimeiroAcesso:
                    abrirFeedback("primeiroAcesso", "");
                    break;
                case R.id.btEsqueciMinhaSenha:
                    abrirFeedback("lembrarSenha", "");
                    break;
                default:
            }
        }
    };

    /**
     * Abre o dialog de feedback para a ação indicada
     *
     * @param acao Ação a ser aberta.
     * @param pagina Indica a página específica.
     */
    private void abrirFeedback(String acao, String pagina){
        GerenciaSenhaDialog dialog = new GerenciaSenhaDialog();
        dialog.setUrl(montarUrlFeedback(acao, pagina));
        dialog.showDialog(getActivity());
    }

    /**
     * Monta o endereço a ser carregado pelo dialog, dependendo da ação ser primeiro acesso ou
     * esqueci/lembrar de senha.
     *
     * @param acao O tipo de ação a ser realizada: primeiro acesso ou esqueci/lembrar de senha.
     * @param pagina A página inicial para onde o feedback direcionará, caso a ação requisitada possua
     *               diferentes fluxos.
     * @return O endereço a ser carregado, ou null em caso de erro.
     */
    private String montarUrlFeedback(String acao, String pagina) {
        String url = null;
        try {
            url = Sessao.getInstancia().getUrlPortal() +
                    "/produtos/feedback/" +
                    "AutenticacaoFeedback/EsqueciSenhaOuPrimeiroAcesso?acao=" + acao +
                    (pagina != null ? "&pagina=" + URLEncoder.encode(pagina, "UTF-8") : "") +
                    "&cliente=" + AppPreferences.getString(getContext(), "KEY_ALIAS");
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Configura os textos a serem exibidos na tela. Os textos poderão estar no idioma selecionado
     * pelo usuário - ou não.
     */
    private void configurarTextos() {
        Mensagens.setHintMensagem(campoUsuario, "autenticacao_usuario");
        Mensagens.setHintMensagem(campoSenha, "autenticacao_senha");
        Mensagens.setTextoMensagem(swManterConectado, "autenticacao_manter_conectado");
        Mensagens.setTextoMensagem(linkPrimeiroAcesso, "autenticacao_primeiro_acesso");
        Mensagens.setTextoMensagem(linkEsqueciSenha, "autenticacao_esqueci_senha");
        Mensagens.setTextoMensagem(botaoEntrar, "autenticacao_entrar");
    }

    /**
     * Executa a autenticação por meio de login e senha.
     */
    private void realizarLogin() {
        // esconder o teclado, caso esteja visível
        UiHelper.hideKeyboard(getActivity());

        // autenticar o usuário por meio de login e senha
        String usuario = campoUsuario.getText().toString();
        String senha = campoSenha.getText().toString();

        // validar se o usuário e senha foram preenchidos corretamente
        if (!TextUtils.isEmpty(usuario) && !TextUtils.isEmpty(senha)) {
            // realizar autenticação
            mostrarProgresso();
            ServiceFactory.newFeedbackService()
                    .authenticate(usuario, senha, new ResultCallback<Resposta<Autenticacao>>() {
                        @Override
                        public void onResult(Resposta<Autenticacao> resposta) {
                            if (resposta.isSucesso()) {
                                processarResposta(resposta.getDados());

                            } else {
                                fecharProgresso();
                                if (NetworkUtils.isNetworkAvailable()) {
                                    Snackbar.make(viewRaiz,
                                            Mensagens.getMensagem("autenticacao_msg_erro_requisicao"),
                                            Snackbar.LENGTH_SHORT
                                    ).show();
                                }
                            }

                            fecharProgresso();
                        }
                    });

        } else { // emitir a mensagem de aviso
            Snackbar.make(viewRaiz,
                    Mensagens.getMensagem("autenticacao_msg_erro_preencha_campos"),
                    Snackbar.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Carrega a logo exibida na tela de autenticação.
     */
    private void carregarLogo() {
        final ImageView logo = (ImageView) viewRaiz.findViewById(R.id.imvLogo);

        // Exibir a logo salva em cache, caso exista
        Bitmap bm = ImageFileStorage.loadBitmap(ImageFileStorage.getCacheFile("imgLogo"), getContext());
        if (bm != null) {
            logo.setImageBitmap(bm);
        }

        final String url = AppPreferences.getString(getContext(), "KEY_URL_LOGO");
        if (!TextUtils.isEmpty(url)) {
            ServiceFactory.newFeedbackLoader().loadBitmap(url, new ResultCallback<Resposta<Bitmap>>() {
                @Override
                public void onResult(Resposta<Bitmap> dados) {
                    if (dados.isSucesso()) {
                        Bitmap bm = dados.getDados();

                        ImageFileStorage.saveBitmap(bm, Bitmap.CompressFormat.PNG, ImageFileStorage.getCacheFile("imgLogo"), getContext());

                        logo.setImageBitmap(bm);
                    }
                }
            });
        } else {
            logo.setImageResource(R.drawable.logo_lg);
        }
    }

    /**
     * Fecha o dialog de progresso, caso esteja aberto.
     */
    private void fecharProgresso() {
        if(dialogoProgresso == null) {
            if(getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_TAG") == null)
                return;

            dialogoProgresso = (LoadingDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        }

        dialogoProgresso.dismiss();
    }

    /**
     * Mostra o dialog de progresso durante a autenticação.
     */
    private void mostrarProgresso() {
        dialogoProgresso = new LoadingDialogFragment();
        dialogoProgresso.setCancelable(false);
        dialogoProgresso.showDialog(getActivity());
    }

    /**
     * Processa a resposta do sistema, validando se o usuário em questão pode ou não acessar o aplicativo.
     *
     * @param resposta Resposta da realização da autenticação.
     *
     */
    private void processarResposta(Autenticacao resposta) {
        String usuario = campoUsuario.getText().toString();
        String senha = campoSenha.getText().toString();

        // salvar o usuário de acesso
        AppPreferences.putString(getContext(), "KEY_USUARIO", usuario);
        if (resposta.isEstaAutenticado() && resposta.getPessoa() != null) {
            // Salvar senha caso a opção 'Manter conectado' esteja habilitada.
            if(AppPreferences.getBoolean(getContext(), "KEY_MANTER_CONECTADO", false)) {
                AppPreferences.putString(getContext(), "KEY_SENHA", senha);
            }

            // 1. identificar o usuário logado
            Sessao.getInstancia().setPessoa(resposta.getPessoa());
            // 2. armazenar o token do usuário
            Sessao.getInstancia().setTokenAcesso(resposta.getIdSessao());
            // 3. salvar a sessão
            CacheManager.saveSession(getContext());

            // 4. marcar que o usuário possui permissão
            Sessao.getInstancia().setPossuiPermissao(true);
            startActivity(new Intent(getActivity(), MainActivity.class));

            getActivity().finish();
        } else {
            if (resposta.isDeveExecutarAcaoAntesDaAutenticacao()) {  // O usuário deve realizar uma ação antes da autenticação

                abrirFeedback(resposta.getAcaoRequerida(), resposta.getPagina());
            } else  {
                if(resposta.getDescricao() != null){
                    new android.app.AlertDialog.Builder(getContext())
                            .setMessage(resposta.getDescricao())
                            .setNeutralButton(Mensagens.getMensagem("sair_ok"), null)
                            .create()
                            .show();
                }else if (NetworkUtils.isNetworkAvailable()) { // mostrar a messagem SOMENTE SE houver internet
                    Snackbar.make(viewRaiz,
                            resposta.getDescricao() != null ?
                                    resposta.getDescricao() :
                                    Mensagens.getMensagem("autenticacao_msg_erro_requisicao"),
                            Snackbar.LENGTH_SHORT
                    ).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRaiz = inflater.inflate(R.layout.fragment_autenticacao, container, false);

        // inicializar os campos de login e senha
        campoUsuario = (EditText) viewRaiz.findViewById(R.id.etUsuario);
        campoSenha = (EditText) viewRaiz.findViewById(R.id.etSenha);

        ImageView botaoVoltar = (ImageView) viewRaiz.findViewById(R.id.btBack);
        ThemeColors.tintDrawable(botaoVoltar.getDrawable(), Color.WHITE);

        // Botão voltar
        botaoVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Layout da opção Manter conectado
        swManterConectado = (SwitchCompat) viewRaiz.findViewById(R.id.swManterConectado);
        ThemeColors.tintSwitch(swManterConectado, Color.parseColor("#8cc63f"), Color.parseColor("#e6e6e6"));

        swManterConectado.setChecked(AppPreferences.getBoolean(getContext(), "KEY_MANTER_CONECTADO", false));
        swManterConectado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean estaMarcado) {
                AppPreferences.putBoolean(getContext(), "KEY_MANTER_CONECTADO", estaMarcado);
                AppPreferences.putString(getContext(), "KEY_SENHA", estaMarcado ? campoSenha.getText().toString() : null);
            }
        });

        ThemeColors.applyPrimaryBackground(viewRaiz);
        ThemeColors.styleLoginForm(viewRaiz);

        // Esqueci minha senha
        linkEsqueciSenha = ((TextView) viewRaiz.findViewById(R.id.btEsqueciMinhaSenha));
        linkEsqueciSenha.setOnClickListener(listenerLinks);

        // Primeiro acesso
        linkPrimeiroAcesso = (TextView) viewRaiz.findViewById(R.id.btPrimeiroAcesso);
        linkPrimeiroAcesso.setOnClickListener(listenerLinks);

        // Layout responsável por realizar a autenticação
        botaoEntrar = (TextView) viewRaiz.findViewById(R.id.btEntrar);
        botaoEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                realizarLogin();
            }
        });

        // Ação para verificar a requisição do teclado
        campoSenha.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    realizarLogin();
                    return true;
                }

                return false;
            }
        });

        // preencher os campos de acesso
        if (savedInstanceState == null) {
            campoUsuario.setText(AppPreferences.getString(getContext(), "KEY_USUARIO"));
            // Recuperar a senha apenas se a opção 'Manter conectado' estiver habilitada
            if(AppPreferences.getBoolean(getContext(), "KEY_MANTER_CONECTADO", false))
                campoSenha.setText(AppPreferences.getString(getContext(), "KEY_SENHA"));
        }

        carregarLogo();

        // Processar automaticamente a resposta da autenticação recebida nos argumentos, caso exista.
        if(savedInstanceState == null) {
            if (getArguments() != null && getArguments().containsKey("KEY_RESPOSTA_AUTENTICACAO")) {
                processarResposta((Autenticacao) getArguments().getSerializable("KEY_RESPOSTA_AUTENTICACAO"));
            }
        }

        configurarTextos();
        fecharProgresso();

        return viewRaiz;
    }
}
