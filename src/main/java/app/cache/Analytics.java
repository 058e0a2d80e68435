package app.cache;

import android.content.Context;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.R;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Analytics
{
    public static String screenLogin = "Login";
    public static String screenTimeline = "Timeline";
    public static String screenSentFeedbacks = "Feedback's enviados";
    public static String screenRequestedFeedbacks = "Feedback's Solicitados";
    public static String screenOtherProfiles = "Visita a outros perfis";


    /**
     * Created on the first queued event, together with the one listener that drains it; later
     * queued events reuse both.
     */
    private static List<PendingEvent> pendingEvents;

    public static void startSession(Context context)
    {
        Context appContext = context.getApplicationContext();
        String flurryApiKey = appContext.getString(R.string.FLURRY_ANALYTICS_API_KEY);
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(appContext, flurryApiKey);
    }

    public static void trackUserEvent(Context context, String eventName)
    {
        // The portal URL goes as portal and the person's name as user, or an empty name when the
        // session has no person.
        trackEvent(context, Sessao.getInstancia().getIdUsuario(),
                Sessao.getInstancia().getPessoa() != null ? Sessao.getInstancia().getPessoa().getNome() : "",
                eventName,
                new HashMap<String, String>()
        );
    }

    public static void trackEvent(Context context, String portal, String user, String eventName, HashMap<String, String> params)
    {
        Context appContext = context.getApplicationContext();
        if (!FlurryAgent.isSessionActive())
        {
            // Events are queued and sent once the analytics session has started.
            if (pendingEvents == null)
            {
                pendingEvents = new ArrayList<>();

                // Registered only once, so it must replay every queued event and then clear the
                // list, or events would be sent again.
                FlurryAgent.setFlurryAgentListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted()
                    {
                        for (PendingEvent e : pendingEvents)
                        {
                            sendEvent(e.portal, e.user, e.eventName, e.params);
                        }
                        pendingEvents.clear();
                    }
                });
            }
            pendingEvents.add(new PendingEvent(portal, user, eventName, params));
            // Each queued event calls startSession again.
            startSession(appContext);
        }
        else
        {
            sendEvent(portal, user, eventName, params);
        }
    }
    
    private static void sendEvent(String portal, String user, String eventName, HashMap<String, String> params)
    {
        // These keys overwrite any caller entries of the same name, and the caller's map is
        // changed in place.
        params.put("Portal", portal);
        params.put("Usuario", user);

        FlurryAgent.logEvent(eventName, params);
    }

    private static class PendingEvent
    {
        String portal;
        String user;
        String eventName;
        HashMap<String, String> params;

        PendingEvent(String portal, String user, String eventName, HashMap<String, String> params)
        {
            this.portal = portal;
            this.user = user;
            this.eventName = eventName;
            this.params = params;
        }
    }
}
