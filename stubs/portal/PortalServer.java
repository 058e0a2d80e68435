// Stand-in for the feedback portal (the HTTPS form API under /produtos/feedback/, its images and
// its password page) and for the AWS client lookup (Cognito GetId/GetCredentialsForIdentity and
// DynamoDB GetItem on ClientesFeedback). Serves stubs/portal-data.json from memory on
// https://localhost:8443 with the key store stubs/portal.p12; changes live until the JVM ends.
package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the seed JSON into in-memory maps of people, feedbacks, requests, images and lookup
 * tables, then answers three kinds of HTTPS request from them: AWS JSON-protocol calls POSTed to
 * the root, images under /imagens/, and feedback API calls under API, which are dispatched by
 * their Controller/Action path. Each request goes through handle, which runs the dispatch while
 * holding the instance's lock and turns the result into a Reply. All times are .NET ticks, and now
 * keeps them strictly increasing, so paging cursors and read marks compare reliably. The listening
 * server answers from current, which /reset replaces with a fresh instance built from the seed.
 */
public class PortalServer {

    public static final int PORT = 8443;
    /**
     * BASE prefixes every URL handed to the app (logo, photos, feedback and sentiment images), so
     * the app fetches them back from this server.
     */
    static final String BASE = "https://localhost:" + PORT, API = "/produtos/feedback/";
    static final long EPOCH_TICKS = 621355968000000000L; // .NET ticks at 1970-01-01 UTC
    static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Index i holds the unread count of TipoDeAtividade i, so the order must match the type
     * numbers used in activities: 0 comment, 1 agreement, 2 applause, 3 received feedback, 4
     * request; type 5 has no key and is never counted.
     */
    static final String[] UNREAD_KEYS = {"QuantidadeDeComentariosNaoLidos", "QuantidadeDeAcordoNaoLidos",
            "QuantidadeAplausosNaoLidas", "QuantidadeFeedbacksNaoLidos", "QuantidadeSolicitacoesDeFeedbackNaoLidas"};

    /**
     * The instance start returned in this class loader; it may hold data without listening when
     * another loader already bound the port.
     */
    private static PortalServer running;
    /**
     * Volatile because handler threads read it while /reset swaps it.
     */
    private static volatile PortalServer current; // the data the listening server answers from

    /**
     * termoAceito and lidoAte are ticks; termoAceito 0 means the term is not accepted, and lidoAte
     * 0 leaves every item unread for that person.
     */
    static class Person { String id, nome, cargo, matricula, empresa, usuario, senha; boolean contrato; long termoAceito, lidoAte; }
    static class Comment { String id, pessoa, descricao; long data; }
    static class Request { String id, pessoa, descricao; List<String> destinatarios; long data; }
    /**
     * privacidade decides visibility (see visible); status 2 means hidden, with ocultadoPor and
     * ocultadoEm telling who hid it and when; aplausos and deAcordo map a person id to the tick of
     * the mark, in insertion order.
     */
    static class Fb {
        String id, remetente, descricao, pontuacao, sentimento, imagem, ocultadoPor;
        List<String> destinatarios, competencias;
        int privacidade, status;
        long cadastro, atualizacao, ocultadoEm;
        Map<String, Long> aplausos = new LinkedHashMap<>(), deAcordo = new LinkedHashMap<>();
        List<Comment> comentarios = new ArrayList<>();
    }
    /**
     * A finished HTTP answer; api may return one directly to skip toReply's boolean or JSON
     * encoding.
     */
    record Reply(int code, String type, byte[] body) {}

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Lookup tables keyed by their seed ids; insertion order keeps list answers in seed order.
     * dispositivos keeps the last registration per person id.
     */
    private final Map<String, JsonObject> clientes = new LinkedHashMap<>(), sentimentos = new LinkedHashMap<>(),
            pontuacoes = new LinkedHashMap<>(), competencias = new LinkedHashMap<>(), dispositivos = new HashMap<>();
    private final Map<String, Person> pessoas = new LinkedHashMap<>();
    private final Map<String, Fb> feedbacks = new LinkedHashMap<>();
    private final Map<String, Request> solicitacoes = new LinkedHashMap<>();
    private final Map<String, String> sessoes = new HashMap<>(); // idSessao -> IdPessoa
    /**
     * Image bytes by file name as served under /imagens/: generated PNGs, uploaded photos and
     * feedback images.
     */
    private final Map<String, byte[]> imagens = new HashMap<>();
    private final JsonObject configuracao, termo;
    /**
     * Last tick value handed out by now; never decreases.
     */
    private long lastTicks;
    /**
     * Ids of new feedbacks, comments and requests are decimal strings counted up from 100.
     */
    private int nextId = 100;

    /**
     * Starts the server once per JVM; later calls return the running one. A copy of this class in
     * another class loader (e.g. a second Robolectric sandbox) sees the JVM-wide mark and does not
     * listen again; the app reaches the running server over HTTPS either way.
     */
    public static synchronized PortalServer start() {
        if (running == null) {
            try {
                PortalServer server = new PortalServer(Paths.get("stubs"));
                // Here the property is already set when another class loader listens; this
                // instance then holds its own data, but the server never answers from it.
                if (System.getProperty("portal.PortalServer.port") == null) {
                    // current is set before binding so the first request already finds data.
                    current = server;
                    server.listen(Paths.get("stubs", "portal.p12"));
                    // Set only after listen succeeds; if binding throws, the property stays unset
                    // and the error is wrapped below.
                    System.setProperty("portal.PortalServer.port", String.valueOf(PORT));
                }
                // Set even when not listening, so later calls in this loader return at once.
                running = server;
            } catch (Exception e) {
                throw new IllegalStateException("Portal stand-in did not start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Portal stand-in listening on " + BASE);
    }

    PortalServer(Path dir) throws IOException {
        // Seed times are given as hours before start, so each new instance, including each /reset,
        // places the seed items relative to its own creation time.
        JsonObject seed = JsonParser.parseString(Files.readString(dir.resolve("portal-data.json"))).getAsJsonObject();
        long start = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("clientes")) clientes.put(s(e, "ClienteID"), e.getAsJsonObject());
        configuracao = seed.getAsJsonObject("configuracao");
        // The seed gives a path; prefixing BASE makes it an absolute URL on this server.
        configuracao.addProperty("UrlLogo", BASE + s(configuracao, "UrlLogo"));
        termo = seed.getAsJsonObject("termo");
        termo.addProperty("Data", ticks(start));
        // The logo is a square in the colour read from CorBase by rgb.
        imagens.put("logo.png", png(rgb(s(configuracao, "CorBase")), false));
        for (JsonElement e : seed.getAsJsonArray("pessoas")) {
            Person p = new Person();
            p.id = s(e, "IdPessoa"); p.nome = s(e, "Nome"); p.cargo = s(e, "Cargo"); p.matricula = s(e, "Matricula");
            p.empresa = s(e, "CodigoEmpresa"); p.usuario = s(e, "usuario"); p.senha = s(e, "senha");
            p.contrato = e.getAsJsonObject().get("contrato").getAsBoolean();
            // Seed people marked as accepted get the load time; the rest get 0, meaning not
            // accepted.
            p.termoAceito = e.getAsJsonObject().get("termoAceito").getAsBoolean() ? ticks(start) : 0;
            pessoas.put(p.id, p);
            // Each person gets a disc avatar whose colour is derived from the name by tint.
            imagens.put("pessoa-" + p.id + ".png", png(tint(p.nome), true));
        }
        for (JsonElement e : seed.getAsJsonArray("sentimentos")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("UrlImagem", BASE + "/imagens/sentimento-" + s(o, "Codigo") + ".png");
            imagens.put("sentimento-" + s(o, "Codigo") + ".png", png(tint(s(o, "Descricao")), true));
            sentimentos.put(s(o, "Codigo"), o);
        }
        for (JsonElement e : seed.getAsJsonArray("pontuacoes")) pontuacoes.put(s(e, "Id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("competencias")) competencias.put(s(e, "Codigo"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("feedbacks")) {
            JsonObject o = e.getAsJsonObject();
            Fb fb = new Fb();
            fb.id = s(o, "Id"); fb.remetente = s(o, "IdRemetente"); fb.descricao = s(o, "Descricao");
            fb.destinatarios = strings(o, "Destinatarios"); fb.competencias = strings(o, "Competencias");
            fb.privacidade = o.get("Privacidade").getAsInt(); fb.pontuacao = s(o, "IdPontuacao"); fb.sentimento = s(o, "CodigoSentimento");
            // A seeded feedback starts with equal creation and update times.
            fb.cadastro = fb.atualizacao = hoursAgo(start, o);
            // Only the presence of the imagem key matters; its value is ignored and a square
            // tinted from the description is generated instead.
            if (o.has("imagem")) imagens.put(fb.imagem = "feedback-" + fb.id + ".png", png(tint(fb.descricao), false));
            // Here hoursAgo gets the bare number of hours stored under each person id.
            o.getAsJsonObject("aplausos").entrySet().forEach(a -> fb.aplausos.put(a.getKey(), hoursAgo(start, a.getValue())));
            o.getAsJsonObject("deAcordo").entrySet().forEach(a -> fb.deAcordo.put(a.getKey(), hoursAgo(start, a.getValue())));
            // Seed comments get fresh ids from the counter, so their ids depend on load order.
            for (JsonElement c : o.getAsJsonArray("comentarios"))
                fb.comentarios.add(comment(s(c, "IdPessoa"), s(c, "Descricao"), hoursAgo(start, c.getAsJsonObject())));
            feedbacks.put(fb.id, fb);
        }
        for (JsonElement e : seed.getAsJsonArray("solicitacoes")) {
            JsonObject o = e.getAsJsonObject();
            request(s(o, "Id"), s(o, "IdPessoaAcao"), s(o, "Descricao"), strings(o, "Destinatarios"), hoursAgo(start, o));
        }
    }

    void listen(Path keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given, so the server asks no client certificate.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Bound to the loopback address only, so only this machine can reach it.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // current is read per request, so after /reset new requests reach the fresh instance while
        // the same server keeps running.
        server.createContext("/", ex -> current.handle(ex));
        // POST /reset starts over from the seed data (tests call it before each test class).
        server.createContext("/reset", ex -> {
            // The new instance drops all sessions, uploads and new ids; requests already inside
            // the old instance finish there.
            current = new PortalServer(Paths.get("stubs"));
            // 204 with length -1 sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            // The body is read before taking the lock, so a slow upload does not block other
            // requests.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            // Every read and change of this instance's maps by a request happens inside this lock.
            synchronized (this) {
                if (path.equals("/") && ex.getRequestMethod().equals("POST")) {
                    // AWS SDK calls arrive as POST / with the operation named in the X-Amz-Target
                    // header.
                    reply = aws(ex.getRequestHeaders().getFirst("X-Amz-Target"), body);
                } else if (path.startsWith("/imagens/")) {
                    byte[] b = imagens.get(path.substring(9));
                    // The type is chosen by the first byte: 0x89 starts the PNG signature,
                    // anything else, such as an uploaded photo, is labelled JPEG.
                    reply = b == null ? null : new Reply(200, b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
                } else if (path.startsWith(API)) {
                    Map<String, String> f = form(body);
                    // putIfAbsent lets a form field win over a query field of the same name.
                    query.forEach(f::putIfAbsent);
                    String ep = path.substring(API.length());
                    // me is null when idSessao is missing or unknown; each action decides what
                    // that means.
                    reply = toReply(api(ep, f, sessoes.get(query.get("idSessao"))));
                    // The balancing cookie goes with the session calls; ending a session expires it.
                    if (ep.startsWith("AutenticacaoFeedback/"))
                        ex.getResponseHeaders().add("Set-Cookie", s(configuracao, "CookieParaBalanceamento") + "=no1; Path=/"
                                + (ep.equals("AutenticacaoFeedback/FinalizeSessao") ? "; Max-Age=0" : ""));
                } else {
                    reply = null;
                }
            }
        } catch (Exception e) {
            // Any exception in parsing or dispatch becomes a 500 whose body is the exception's
            // text.
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        // An unknown path, a missing image or an unknown action all end here as 404.
        if (reply == null) reply = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().add("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body()); }
    }

    private Reply toReply(Object o) {
        // api returns one of four shapes: null (404), a ready Reply, a Boolean sent as plain text
        // true or false, or a JsonElement sent as JSON; anything else fails the cast and handle
        // turns it into a 500.
        if (o == null || o instanceof Reply) return (Reply) o;
        String text = o instanceof Boolean ? o.toString() : gson.toJson((JsonElement) o);
        return new Reply(200, o instanceof Boolean ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Example: "a=1&b=x%20y&c" gives {a: "1", b: "x y", c: ""}; later duplicates overwrite earlier
     * ones, and null or empty input gives an empty map.
     */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty())
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    // ---- feedback API: one case per Controller/Action; f holds query and form fields, me the session's person

    private Object api(String ep, Map<String, String> f, String me) {
        // Looked up for every action; null when idFeedback is missing or unknown.
        Fb fb = feedbacks.get(f.get("idFeedback"));
        switch (ep) {
            case "AutenticacaoFeedback/Autentique": return autentique(f.get("usuario"), f.get("senha"));
            // True only for the first call with a known session id.
            case "AutenticacaoFeedback/FinalizeSessao": return sessoes.remove(f.get("idSessao")) != null;
            case "AutenticacaoFeedback/ObtenhaConfiguracao":
                // The configuration is given only when some client's Empresa equals
                // codigoDaEmpresa; otherwise the answer is JSON null.
                return clientes.values().stream().anyMatch(c -> s(c, "Empresa").equals(f.get("codigoDaEmpresa"))) ? configuracao : JsonNull.INSTANCE;
            case "AutenticacaoFeedback/EsqueciSenhaOuPrimeiroAcesso": return senhaPage(f.get("acao"), f.get("cliente"));
            case "Feedback/ObtenhaListaDeFeedbackPorPessoa":
                // Only this action turns a missing session into 403; the others take a null me as
                // nobody.
                if (me == null) return new Reply(403, "text/plain", "Sessao expirada".getBytes(StandardCharsets.UTF_8));
                return timeline(f.get("idPessoaLogada"), f.get("idPessoaSelecionada"), f.get("tipoDeBusca"), f.get("dataDoUltimoFeedbackBuscado"));
            // A hidden or private feedback the viewer may not see answers JSON null, the same as
            // an unknown id.
            case "Feedback/ObtenhaFeedbackPorID": return fb == null || !visible(fb, me) ? JsonNull.INSTANCE : feedback(fb, me);
            case "Feedback/CadastreFeedback": return save(f.get("jsonFeedback"), true);
            case "Feedback/AtualizeFeedback": return save(f.get("jsonFeedback"), false);
            case "Feedback/OcultaMostraFeedback":
                if (fb == null) return false;
                // Status 2 hides the feedback and any other value shows it; a missing
                // statusVisibilidade throws and becomes a 500.
                fb.status = Integer.parseInt(f.get("statusVisibilidade"));
                // The hider is recorded only when hiding, and activities reports the hide to that
                // person.
                fb.ocultadoPor = fb.status == 2 ? me : null;
                fb.ocultadoEm = now();
                return true;
            // Only the sender's own session can delete a feedback.
            case "Feedback/ExcluaFeedback": return fb != null && fb.remetente.equals(me) && feedbacks.remove(fb.id) != null;
            case "Feedback/VerifiquePessoasQuePossuiContratoAtivo": {
                JsonArray a = new JsonArray();
                for (JsonElement id : JsonParser.parseString(f.get("jsonListaIdPessoa")).getAsJsonArray()) {
                    Person p = pessoas.get(id.getAsString());
                    // An unknown id is reported with PossuiContrato false rather than left out.
                    a.add(obj("IdPessoa", id.getAsString(), "PossuiContrato", p != null && p.contrato));
                }
                return a;
            }
            case "SolicitacaoDeFeedback/CadastreSolicitacaoDeFeedback": {
                JsonObject j = JsonParser.parseString(f.get("jsonSolicitacaoDeFeedback")).getAsJsonObject();
                List<String> dest = strings(j, "ListaIdDestinatarios");
                // Rejected when the requester or any recipient is unknown, or the recipient list
                // is empty.
                if (!pessoas.containsKey(s(j, "IdPessoaAcao")) || dest.isEmpty() || !pessoas.keySet().containsAll(dest)) return false;
                request(id(), s(j, "IdPessoaAcao"), s(j, "Descricao"), dest, now());
                return true;
            }
            case "SolicitacaoDeFeedback/ExcluirSolicitacaoDeFeedback": {
                Request r = solicitacoes.get(f.get("idSolicitacao"));
                // Either the requester or a recipient may delete a request.
                return r != null && (r.pessoa.equals(me) || r.destinatarios.contains(me)) && solicitacoes.remove(r.id) != null;
            }
            case "SolicitacaoDeFeedback/ObtenhaListaDeSolicitacoesPorPessoa": {
                String p = f.get("idPessoaLogada");
                List<JsonObject> l = new ArrayList<>();
                for (Request r : solicitacoes.values())
                    if (r.pessoa.equals(p) || r.destinatarios.contains(p)) l.add(obj("Data", r.data, "Descricao", r.descricao,
                            "ListaDestinatarios", destinatarios(r.destinatarios, r.data), "Id", r.id, "Privacidade", 0,
                            "PessoaAcao", pessoa(r.pessoa), "StatusDeLeitura", lido(p, r.data), "Valor", r.descricao));
                // Quantidade counts every matching request, not just the returned page.
                return obj("Quantidade", l.size(), "ListaSolicitacaoDeFeedback",
                        page(l, "Data", f.get("dataDoUltimoItemBuscado"), f.get("qtdDeItensRetornado")));
            }
            case "Atividades/ConsulteListaPorDemandaDeAtividadesSobreMeusFeedbacks": {
                List<JsonObject> l = activities(f.get("idPessoaLogada"));
                return obj("Quantidade", l.size(), "ListaAtividades",
                        page(l, "Data", f.get("dataDoUltimoAtividadesBuscado"), f.get("qtdDeItensRetornados")));
            }
            case "Atividades/ConsulteQuantidadeDeAtividadesComStatusNaoLido": {
                int[] n = new int[UNREAD_KEYS.length];
                // Counts unread activities per type; hidden ones (type 5) fall outside UNREAD_KEYS
                // and are skipped.
                for (JsonObject a : activities(f.get("idPessoaAcao")))
                    if (a.get("StatusDeLeitura").getAsInt() == 0 && a.get("TipoDeAtividade").getAsInt() < n.length) n[a.get("TipoDeAtividade").getAsInt()]++;
                JsonObject o = new JsonObject();
                for (int i = 0; i < n.length; i++) o.addProperty(UNREAD_KEYS[i], n[i]);
                return o;
            }
            case "Atividades/UpdateStatusLido": {
                Person p = pessoas.get(f.get("idPessoaAcao"));
                // Marks everything up to this moment as read for the person; lido compares item
                // times with it.
                if (p != null) p.lidoAte = now();
                return p != null;
            }
            case "Aplauso/Aplaudir": return mark(fb, fb == null ? null : fb.aplausos, f.get("idPessoa"), true);
            case "Aplauso/ExcluirAplauso": return mark(fb, fb == null ? null : fb.aplausos, f.get("idPessoa"), false);
            case "DeAcordo/Concordar": return mark(fb, fb == null ? null : fb.deAcordo, f.get("idPessoa"), true);
            case "DeAcordo/ExcluirDeAcordo": return mark(fb, fb == null ? null : fb.deAcordo, f.get("idPessoa"), false);
            // An unknown feedback answers JSON null.
            case "Aplauso/ObtenhaListaDeAplausos": return fb == null ? JsonNull.INSTANCE : marks(fb.id, fb.aplausos);
            case "DeAcordo/ObtenhaListaDeQuemEstaDeAcordo": return fb == null ? JsonNull.INSTANCE : marks(fb.id, fb.deAcordo);
            case "Comentario/ObtenhaListaDeComentarios": {
                if (fb == null) return JsonNull.INSTANCE;
                JsonArray a = new JsonArray();
                for (Comment c : fb.comentarios)
                    a.add(obj("Data", c.data, "Descricao", c.descricao, "Id", c.id, "IdFeedback", fb.id, "Pessoa", pessoa(c.pessoa),
                            "PermiteExclusao", c.pessoa.equals(f.get("idPessoa")), "STATUS", 0));
                return a;
            }
            case "Comentario/Comentar":
                if (fb == null || !pessoas.containsKey(f.get("idPessoa"))) return false;
                // List.add always gives true here, so a stored comment answers true.
                return fb.comentarios.add(comment(f.get("idPessoa"), f.get("descricao"), now()));
            case "Comentario/Excluir":
                for (Fb each : feedbacks.values())
                    if (each.comentarios.removeIf(c -> c.id.equals(f.get("idComentario")) && c.pessoa.equals(me))) return true;
                return false;
            case "Sentimento/ObtenhaLista": return gson.toJsonTree(sentimentos.values());
            case "Pontuacao/ObtenhaLista": return gson.toJsonTree(pontuacoes.values());
            case "CompetenciaFeedback/ObtenhaLista": return gson.toJsonTree(competencias.values());
            case "Pessoa/ObtenhaListaDePessoas": {
                // The search ignores case and accents: "jose" finds "José"; an empty term matches
                // everyone, sorted by the folded name.
                String termo = fold(f.getOrDefault("termoDaBusca", ""));
                JsonArray a = new JsonArray();
                pessoas.values().stream().filter(p -> fold(p.nome).contains(termo)).sorted(Comparator.comparing(p -> fold(p.nome)))
                        .forEach(p -> a.add(pessoa(p.id)));
                return a;
            }
            case "Pessoa/AlterarFoto":
                if (me == null) return false;
                // The upload replaces the avatar under the same name; handle later labels it PNG
                // or JPEG by its first byte.
                imagens.put("pessoa-" + me + ".png", Base64.getMimeDecoder().decode(f.get("conteudoImagem")));
                return true;
            case "AceiteDoTermoDeResponsabilidade/ObtenhaAceiteDoTermoDeResponsabilidade": {
                Person p = pessoas.get(f.get("idPessoa"));
                // Data is the tick of acceptance, or 0 when not accepted.
                return p == null ? JsonNull.INSTANCE : obj("TermoDeResponsabilidade", termo, "Data", p.termoAceito, "IdPessoa", p.id, "Aceito", p.termoAceito != 0);
            }
            case "AceiteDoTermoDeResponsabilidade/Cadastre": {
                Person p = pessoas.get(f.get("idPessoa"));
                // Acceptance counts only for the id of the current term.
                if (p == null || !s(termo, "Id").equals(f.get("idTermo"))) return false;
                p.termoAceito = now();
                return true;
            }
            case "EnviarNotificacaoFeedback/RegistrarDispositivo": {
                // Every field but session, tenant and language is kept and echoed back; a new
                // registration for the same person replaces the old one.
                JsonObject o = gson.toJsonTree(f).getAsJsonObject();
                o.remove("idSessao"); o.remove("idTenant"); o.remove("idioma");
                dispositivos.put(f.get("idPessoa"), o);
                return o;
            }
            // Unknown actions give null, which handle turns into 404.
            default: return null;
        }
    }

    private JsonObject autentique(String usuario, String senha) {
        // The user name matches ignoring case and the password exactly; String.valueOf turns a
        // missing user name into "null" instead of throwing.
        Person p = pessoas.values().stream().filter(x -> x.usuario.equalsIgnoreCase(String.valueOf(usuario)) && x.senha.equals(senha))
                .findFirst().orElse(null);
        // Each login gets a new session id; earlier ones stay valid until ended.
        String sessao = p == null ? null : UUID.randomUUID().toString();
        if (p != null) sessoes.put(sessao, p.id);
        return obj("IdentificadorPessoa", p == null ? null : p.id, "Pagina", null,
                "Descricao", p == null ? "Usuário ou senha inválidos." : null, "IdSessao", sessao,
                "DeveExecutarAcaoAntesDaAutenticacao", false, "AcaoRequerida", null,
                "Pessoa", p == null ? null : pessoa(p.id), "EstaAutenticado", p != null);
    }

    private Reply senhaPage(String acao, String cliente) {
        String titulo = "primeiroAcesso".equals(acao) ? "Primeiro acesso" : "lembrarSenha".equals(acao) ? "Esqueci minha senha" : "Ação requerida";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + titulo + "</title></head><body><h3>" + titulo
                + "</h3><p>Cliente: " + String.valueOf(cliente).replace("&", "&amp;").replace("<", "&lt;")
                + "</p><p>As instruções foram enviadas ao seu e-mail.</p><a href=\"principal2.aspx\">Voltar</a></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** One page of a person's timeline: own timeline by DataDeAtualizacao, another's by DataDeCadastro. */
    private JsonObject timeline(String viewer, String person, String tipo, String cursor) {
        // A missing idPessoaSelecionada throws here and becomes a 500.
        boolean own = person.equals(viewer);
        List<JsonObject> l = new ArrayList<>();
        for (Fb fb : feedbacks.values()) {
            boolean dado = fb.remetente.equals(person), recebido = fb.destinatarios.contains(person);
            // DADO selects sent feedbacks, RECEBIDO received ones, and any other value both.
            boolean match = "DADO".equals(tipo) ? dado : "RECEBIDO".equals(tipo) ? recebido : dado || recebido;
            // Hidden feedbacks are left out, except from the sender's own timeline.
            if (match && (fb.status != 2 || dado && own) && visible(fb, viewer)) l.add(feedback(fb, viewer));
        }
        Person v = pessoas.get(viewer);
        // The counts are the selected person's, not the viewer's; received ones exclude hidden
        // feedbacks.
        return obj("QtdFeedbackDado", dados(person), "QtdFeedbackRecebido", recebidos(person),
                "TermoResponsabilidadeAceito", v != null && v.termoAceito != 0,
                "ListaDeFeedback", page(l, own ? "DataDeAtualizacao" : "DataDeCadastro", cursor, "10"));
    }

    /** Private (2) and manager-only (3) feedbacks are seen by their sender and recipients only. */
    private static boolean visible(Fb fb, String viewer) {
        // Levels 0 and 1 are public; a null viewer sees only those.
        return fb.privacidade < 2 || fb.remetente.equals(viewer) || fb.destinatarios.contains(viewer);
    }

    /** Newest first by key, only items strictly older than cursor (0 = from the newest), at most n. */
    private static JsonArray page(List<JsonObject> items, String key, String cursor, String n) {
        // Example: items at 50, 40, 30 and 20, cursor "40", n "2" give [30, 20]; the caller sends
        // the last value back as the next cursor.
        long before = cursor == null || cursor.isEmpty() ? 0 : Long.parseLong(cursor);
        JsonArray a = new JsonArray();
        items.stream().filter(o -> before == 0 || o.get(key).getAsLong() < before)
                .sorted(Comparator.comparingLong((JsonObject o) -> o.get(key).getAsLong()).reversed())
                .limit(n == null ? Long.MAX_VALUE : Long.parseLong(n)).forEach(a::add);
        return a;
    }

    private Boolean save(String json, boolean novo) {
        JsonObject j = JsonParser.parseString(json).getAsJsonObject();
        // An update finds the feedback by ID; an unknown ID answers false.
        Fb fb = novo ? new Fb() : feedbacks.get(s(j, "ID"));
        if (fb == null) return false;
        // On update the stored sender is kept whatever the JSON says.
        String remetente = novo ? s(j, "IdRemetente") : fb.remetente;
        List<String> dest = strings(j, "ListaIdDestinatarios");
        // All checks run before any change, so a rejected call leaves the feedback as it was.
        if (!pessoas.containsKey(remetente) || dest.isEmpty() || !pessoas.keySet().containsAll(dest)
                || !pontuacoes.containsKey(s(j, "IdPontuacao")) || !sentimentos.containsKey(s(j, "CodigoSentimento"))) return false;
        long t = now();
        // A new feedback gets an id and is stored only after the checks pass.
        if (novo) { fb.id = id(); fb.cadastro = t; fb.remetente = remetente; feedbacks.put(fb.id, fb); }
        fb.atualizacao = t;
        fb.descricao = s(j, "Descricao");
        // A missing Privacidade becomes 0, the public level.
        fb.privacidade = s(j, "Privacidade") == null ? 0 : Integer.parseInt(s(j, "Privacidade"));
        fb.pontuacao = s(j, "IdPontuacao");
        fb.sentimento = s(j, "CodigoSentimento");
        fb.destinatarios = dest;
        fb.competencias = strings(j, "ListaCodigoCompetencias");
        String imagem = s(j, "ConteudoImagem");
        // The name includes the tick, so each upload gets a new URL; a missing or empty
        // ConteudoImagem keeps the previous image.
        if (imagem != null && !imagem.isEmpty())
            imagens.put(fb.imagem = "feedback-" + fb.id + "-" + t + ".jpg", Base64.getMimeDecoder().decode(imagem));
        return true;
    }

    private Boolean mark(Fb fb, Map<String, Long> marks, String pessoa, boolean add) {
        if (fb == null || !pessoas.containsKey(pessoa)) return false;
        // putIfAbsent keeps the time of the first mark when repeated; removing an absent mark
        // still answers true.
        if (add) marks.putIfAbsent(pessoa, now()); else marks.remove(pessoa);
        return true;
    }

    private JsonArray marks(String idFeedback, Map<String, Long> marks) {
        JsonArray a = new JsonArray();
        marks.forEach((p, t) -> a.add(obj("IdFeedback", idFeedback, "Pessoa", pessoa(p), "Data", t)));
        return a;
    }

    /** What happened to feedbacks the person sent or is marked in, and requests addressed to them. */
    private List<JsonObject> activities(String p) {
        List<JsonObject> l = new ArrayList<>();
        for (Fb fb : feedbacks.values()) {
            boolean marcado = fb.destinatarios.contains(p);
            // Type 3 for each feedback the person received from someone else, dated by its
            // creation.
            if (marcado && !fb.remetente.equals(p)) l.add(activity(3, fb.remetente, p, fb, fb.cadastro, fb.descricao, "f" + fb.id));
            // Type 5 goes to the person who hid the feedback, dated by the hide.
            if (fb.status == 2 && p.equals(fb.ocultadoPor)) l.add(activity(5, fb.remetente, p, fb, fb.ocultadoEm, fb.descricao, "o" + fb.id));
            // Agreements, applause and comments count only on feedbacks the person sent or
            // received.
            if (!marcado && !fb.remetente.equals(p)) continue;
            // The person's own marks are skipped; the composed id is unique per feedback and
            // marking person.
            fb.deAcordo.forEach((q, t) -> { if (!q.equals(p)) l.add(activity(1, q, p, fb, t, "", "d" + fb.id + "-" + q)); });
            fb.aplausos.forEach((q, t) -> { if (!q.equals(p)) l.add(activity(2, q, p, fb, t, "", "a" + fb.id + "-" + q)); });
            for (Comment c : fb.comentarios) if (!c.pessoa.equals(p)) l.add(activity(0, c.pessoa, p, fb, c.data, c.descricao, c.id));
        }
        for (Request r : solicitacoes.values())
            if (r.destinatarios.contains(p)) l.add(activity(4, r.pessoa, p, null, r.data, r.descricao, r.id));
        return l;
    }

    private JsonObject activity(int tipo, String de, String para, Fb fb, long data, String valor, String id) {
        // The recipient entry is built through destinatarios so it carries the read status at this
        // activity's time.
        return obj("Remetente", pessoa(de), "Destinatario", destinatarios(List.of(para), data).get(0), "Descricao", fb == null ? valor : fb.descricao,
                "Data", data, "IdFeedback", fb == null ? null : fb.id, "TipoDeAtividade", tipo, "statusVisibilidade", fb == null ? 0 : fb.status,
                "StatusDeLeitura", lido(para, data), "Privacidade", fb == null ? 0 : fb.privacidade, "Valor", valor, "Id", id);
    }

    // ---- JSON of the app's objects

    private JsonObject feedback(Fb fb, String viewer) {
        JsonArray skills = new JsonArray();
        // Skill codes missing from the table are dropped silently.
        fb.competencias.stream().filter(competencias::containsKey).forEach(c -> skills.add(competencias.get(c)));
        return obj("Id", fb.id, "Remetente", pessoa(fb.remetente), "Destinatarios", destinatarios(fb.destinatarios, fb.cadastro),
                "Descricao", fb.descricao, "Competencias", skills, "Privacidade", fb.privacidade, "Pontuacao", pontuacoes.get(fb.pontuacao),
                "Sentimento", sentimentos.get(fb.sentimento), "DataDeCadastro", fb.cadastro, "DataDeAtualizacao", fb.atualizacao,
                "Status", fb.status, "UrlImagem", fb.imagem == null ? null : BASE + "/imagens/" + fb.imagem,
                "QtdAplauso", fb.aplausos.size(), "QtdComentario", fb.comentarios.size(), "QtdDeAcordo", fb.deAcordo.size(),
                "VoceAplaudiu", fb.aplausos.containsKey(viewer), "VoceEstaDeAcordo", fb.deAcordo.containsKey(viewer));
    }

    private JsonElement pessoa(String id) {
        Person p = pessoas.get(id);
        // An unknown id gives JSON null.
        if (p == null) return JsonNull.INSTANCE;
        return obj("IdPessoa", p.id, "Nome", p.nome, "URLDaFoto", BASE + "/imagens/pessoa-" + p.id + ".png", "Cargo", p.cargo,
                "Matricula", p.matricula, "CodigoEmpresa", p.empresa,
                "FeedbacksDados", String.valueOf(dados(p.id)), "FeedbacksRecebidos", String.valueOf(recebidos(p.id)));
    }

    private JsonArray destinatarios(List<String> ids, long data) {
        JsonArray a = new JsonArray();
        for (String id : ids)
            a.add(obj("IdPessoa", id, "Nome", pessoas.containsKey(id) ? pessoas.get(id).nome : null,
                    "URLDaFoto", BASE + "/imagens/pessoa-" + id + ".png", "StatusDeLeitura", lido(id, data)));
        return a;
    }

    /**
     * Hidden feedbacks still count as sent, unlike in recebidos.
     */
    private long dados(String p) { return feedbacks.values().stream().filter(fb -> fb.remetente.equals(p)).count(); }

    private long recebidos(String p) { return feedbacks.values().stream().filter(fb -> fb.destinatarios.contains(p) && fb.status != 2).count(); }

    /**
     * Example: with lidoAte T, an item at T−1 or T is read (1) and one at T+1 unread (0); an
     * unknown person always gets 0.
     */
    private int lido(String p, long data) { return pessoas.containsKey(p) && data <= pessoas.get(p).lidoAte ? 1 : 0; }

    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        // Arguments alternate key and value; JsonElements are added as they are, other values go
        // through Gson (null gives JSON null), and an odd count throws.
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : gson.toJsonTree(kv[i + 1]));
        return o;
    }

    // ---- AWS JSON protocol: Cognito identity and DynamoDB GetItem

    private Reply aws(String target, String body) {
        // An empty body is treated as {}.
        JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String type = "application/x-amz-json-1.1";
        JsonObject out;
        // A missing target header becomes "null" and falls to the default case.
        switch (String.valueOf(target)) {
            case "AWSCognitoIdentityService.GetId":
                // Each call creates a new random identity.
                out = obj("IdentityId", "us-east-1:" + UUID.randomUUID());
                break;
            case "AWSCognitoIdentityService.GetCredentialsForIdentity":
                // All credential parts are random hex; Expiration is one hour ahead in epoch
                // seconds.
                out = obj("IdentityId", s(in, "IdentityId"), "Credentials", obj("AccessKeyId", "ASIA" + token().substring(0, 16).toUpperCase(),
                        "SecretKey", token(), "SessionToken", token() + token(), "Expiration", System.currentTimeMillis() / 1000 + 3600));
                break;
            case "DynamoDB_20120810.GetItem":
                // DynamoDB answers use the 1.0 content type, Cognito the 1.1 one.
                type = "application/x-amz-json-1.0";
                if (!"ClientesFeedback".equals(s(in, "TableName")))
                    return awsError(type, "com.amazonaws.dynamodb.v20120810#ResourceNotFoundException", "Requested resource not found");
                // A missing Key, ClienteID or S field throws and becomes a 500.
                JsonObject c = clientes.get(in.getAsJsonObject("Key").getAsJsonObject("ClienteID").get("S").getAsString());
                out = new JsonObject();
                if (c != null) {
                    JsonObject item = new JsonObject();
                    // Each field value of the client record is wrapped as it is in {"S": value};
                    // an unknown client gives {} with no Item, as DynamoDB does for a missing key.
                    c.entrySet().forEach(e -> item.add(e.getKey(), obj("S", e.getValue())));
                    out.add("Item", item);
                }
                break;
            default:
                return awsError(type, "UnknownOperationException", "Unknown target " + target);
        }
        return new Reply(200, type, gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private Reply awsError(String type, String code, String message) {
        // Errors go out with status 400 and carry __type and message.
        return new Reply(400, type, gson.toJson(obj("__type", code, "message", message)).getBytes(StandardCharsets.UTF_8));
    }

    // ---- small helpers

    private static String s(JsonElement o, String key) {
        JsonElement e = o.getAsJsonObject().get(key);
        // A missing or JSON-null key gives null; an object or array value throws.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> l = new ArrayList<>();
        // A missing or non-array key gives an empty list; null entries are skipped.
        if (o.get(key) != null && o.get(key).isJsonArray()) for (JsonElement e : o.getAsJsonArray(key)) if (!e.isJsonNull()) l.add(e.getAsString());
        return l;
    }

    private static String fold(String s) {
        // Example: "José" gives "jose"; null becomes "null".
        return Normalizer.normalize(String.valueOf(s), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /**
     * 32 hex characters.
     */
    private static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    /**
     * A millisecond is 10000 ticks of 100 ns; millis 0 gives EPOCH_TICKS.
     */
    private static long ticks(long millis) { return millis * 10000 + EPOCH_TICKS; }

    private static long hoursAgo(long start, JsonElement o) {
        // Takes an object with "horas" or a bare number; 1.5 hours gives start minus 5400000 ms.
        double h = o.isJsonObject() ? o.getAsJsonObject().get("horas").getAsDouble() : o.getAsDouble();
        return ticks(start - (long) (h * 3600000));
    }

    /** Current time in ticks, always later than the last value handed out. */
    private long now() { return lastTicks = Math.max(lastTicks + 1, ticks(System.currentTimeMillis())); }

    private String id() { return String.valueOf(nextId++); }

    private Comment comment(String pessoa, String descricao, long data) {
        Comment c = new Comment();
        c.id = id(); c.pessoa = pessoa; c.descricao = descricao; c.data = data;
        return c;
    }

    private void request(String id, String pessoa, String descricao, List<String> destinatarios, long data) {
        Request r = new Request();
        r.id = id; r.pessoa = pessoa; r.descricao = descricao; r.destinatarios = destinatarios; r.data = data;
        // A request with an existing id replaces the stored one.
        solicitacoes.put(id, r);
    }

    private static int rgb(String css) {
        // Keeps digits and commas only: "rgb(12, 34, 56)" gives 0x0C2238; fewer than three numbers
        // throws.
        String[] d = css.replaceAll("[^0-9,]", "").split(",");
        return Integer.parseInt(d[0]) << 16 | Integer.parseInt(d[1]) << 8 | Integer.parseInt(d[2]);
    }

    /**
     * Each channel is masked to 0–127 and raised by 32, staying in 32–159 with no carry, so shapes
     * stand out from the white background.
     */
    private static int tint(String name) { return (name.hashCode() & 0x7F7F7F) + 0x202020; }

    /** A 64x64 PNG with one solid shape (a disc or a square) of the given colour on white. */
    static byte[] png(int color, boolean disc) {
        int size = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            // Each scanline starts with filter byte 0, meaning unfiltered.
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double dx = (x + .5) / size - .5, dy = (y + .5) / size - .5;
                // A disc of radius 0.4 of the width, or a square with half-side 0.4, measured from
                // pixel centres.
                int c = (disc ? dx * dx + dy * dy < .16 : Math.abs(dx) < .4 && Math.abs(dy) < .4) ? color : 0xFFFFFF;
                raw.write(c >> 16); raw.write(c >> 8 & 255); raw.write(c & 255);
            }
        }
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            // DeflaterOutputStream writes the zlib format that PNG image data requires.
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) { raw.writeTo(z); }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            // Width and height as big-endian ints, then bit depth 8, colour type 2 (RGB) and
            // compression, filter and interlace 0.
            chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        // A PNG chunk is length, type, data, then a CRC over type and data.
        d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
    }
}
