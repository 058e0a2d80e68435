package app.net.request;

import app.feedback.loader.FeedbackLoader;
import app.feedback.query.CachedFeedbackQuery;
import app.feedback.query.FeedbackQuery;
import app.feedback.query.NetworkFeedbackQuery;
import app.api.feedback.FeedbackApi;
import app.api.feedback.FeedbackRepository;
import app.api.feedback.LocalFeedbackRepository;
import app.remote.feedback.FeedbackCloudLoader;
import app.remote.pessoa.PessoaLocalService;
import app.remote.pessoa.PessoaRemoteService;
import app.remote.pessoa.PessoaService;
import app.remote.termo.TermoLocalService;
import app.remote.termo.TermoRemoteService;
import app.remote.termo.TermoService;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Servico.Notificacao.PushRegistration;
import br.com.lg.avaliacaoorganicaapp.Servico.Notificacao.PushRegistrationStub;
import br.com.lg.avaliacaoorganicaapp.Servico.Notificacao.RemotePushRegistration;

import java.util.Locale;

//ServiceFactory
//Creates the correct service implementation for demo mode or the remote portal
public class ServiceFactory {

    //Build feedback endpoint URLs
    public static String buildFeedbackUrl(String endpoint) {

        String portalUrl = Sessao.getInstancia().getUrlPortal();
        String tenant = Sessao.getInstancia().getTenant();
        String idioma = Locale.getDefault().getLanguage();
        String token = Sessao.getInstancia().getTokenAcesso();

        return portalUrl + "/produtos/feedback/" + endpoint +
                "?idTenant=" + tenant +
                (token == null ? "" : "&idSessao=" + token) +
                "&idioma=" + idioma;
    }

    //Choose cached mode in demo mode, network mode otherwise.
    public static FeedbackQuery newFeedbackQuery() {

        if (Sessao.getInstancia().isModoDemonstracao()) {
            return new CachedFeedbackQuery();
        }

        return new NetworkFeedbackQuery();
    }

    //Create the authentication service
    public static FeedbackService newFeedbackService() {

        return new FeedbackService();
    }

    //Create the feedback loader
    public static FeedbackLoader newFeedbackLoader() {

        return new FeedbackLoader();
    }

    //Use local repository in demo mode, remote API otherwise
    public static FeedbackRepository newFeedbackRepository() {

        if (Sessao.getInstancia().isModoDemonstracao()) {
            return new LocalFeedbackRepository();
        }

        return new FeedbackApi();
    }

    //Create push registration service
    public static PushRegistration newPushRegistration() {

        if (Sessao.getInstancia().isModoDemonstracao()) {
            return new PushRegistrationStub();
        }

        return new RemotePushRegistration();
    }

    //Use local person service in demo mode, remote service otherwise
    public static PessoaService newPessoaService() {

        if (Sessao.getInstancia().isModoDemonstracao()) {
            return new PessoaLocalService();
        }

        return new PessoaRemoteService();
    }

    //Create cloud info loader
    public static FeedbackCloudLoader newFeedbackCloudLoader() {

        return new FeedbackCloudLoader();
    }

    //Use local term service in demo mode, remote service otherwise
    public static TermoService newTermoService() {

        if (Sessao.getInstancia().isModoDemonstracao()) {
            return new TermoLocalService();
        }

        return new TermoRemoteService();
    }
}
