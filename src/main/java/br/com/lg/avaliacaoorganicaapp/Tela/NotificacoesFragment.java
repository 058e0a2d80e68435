/*
 * Provides the screen where the user turns three kinds of notifications on or off: activities,
 * feedbacks and requests. Each switch mirrors a boolean preference that defaults to false, and
 * each toggle writes its preference at once. onCreateView sets up the host's toolbar, inflates and
 * tints the switches, loads their saved states and then attaches the listeners. When the view is
 * destroyed, the push registration service is asked to register again.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.feedback.ViewProvider;
import app.cache.MenuHelper;
import app.cache.ThemeColors;
import app.net.request.ServiceFactory;
import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.R;

public class NotificacoesFragment extends Fragment {

    private SwitchCompat atividadesSwitch;
    private SwitchCompat feedbacksSwitch;
    private SwitchCompat solicitacoesSwitch;
    private View rootView;

    private void bindNotificationLabels() {
        TextView tvAtividadesVoce = (TextView) rootView.findViewById(R.id.tvAtividadesVoce);
        Mensagens.setTextoMensagem(tvAtividadesVoce, "confi_notificacoes_atividades_com_voce");

        TextView tvFeedbacksVoce = (TextView) rootView.findViewById(R.id.tvFeedbacksVoce);
        Mensagens.setTextoMensagem(tvFeedbacksVoce, "confi_notificacoes_feedbacks_com_voce");

        TextView tvSolicitacoesVoce = (TextView) rootView.findViewById(R.id.tvSolicitacoesVoce);
        Mensagens.setTextoMensagem(tvSolicitacoesVoce, "confi_notificacoes_solicitacoes_para_voce");
    }

    /**
     * The stored values are applied before the listeners are attached. Setting the initial checked
     * state therefore does not write the same values back to preferences.
     */
    private void loadNotificationSwitches() {
        // A key that has never been written reads as false, so every switch starts off on first
        // use.
        boolean activitiesEnabled = AppPreferences.getBoolean(getContext(), "CONFIG_NOTIFIC_ATIV", false);
        boolean feedbacksEnabled = AppPreferences.getBoolean(getContext(), "CONFIG_NOTIFIC_FEED", false);
        boolean requestsEnabled = AppPreferences.getBoolean(getContext(), "CONFIG_NOTIFIC_SOLIC", false);
        atividadesSwitch.setChecked(activitiesEnabled);
        feedbacksSwitch.setChecked(feedbacksEnabled);
        solicitacoesSwitch.setChecked(requestsEnabled);
        // Each listener writes only its own key, immediately, on every toggle; there is no save
        // button.
        atividadesSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.putBoolean(getContext(), "CONFIG_NOTIFIC_ATIV", isChecked);
            }
        });
        feedbacksSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.putBoolean(getContext(), "CONFIG_NOTIFIC_FEED", isChecked);
            }
        });
        solicitacoesSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.putBoolean(getContext(), "CONFIG_NOTIFIC_SOLIC", isChecked);
            }
        });
    }

    /**
     * Requires the host activity to implement ViewProvider, because the toolbar is looked up in
     * the activity's view, not in this fragment's layout.
     */
    public void setupToolbar() {
        Toolbar toolbar = ((ViewProvider) getActivity()).getView().findViewById(R.id.toolbar);
        MenuHelper.configureMenu(getActivity(), this, true);
        CustomToolbar customToolbar = new CustomToolbar(toolbar);
        customToolbar.setTitle(Mensagens.getMensagem("confi_notificacoes_titulo"));
        customToolbar.attach();
    }

    public NotificacoesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation because it touches only the activity's toolbar, not this
        // fragment's views.
        setupToolbar();
        rootView = inflater.inflate(R.layout.fragment_configuracoes_notificacoes, container, false);
        atividadesSwitch = (SwitchCompat) rootView.findViewById(R.id.switchAtividadesVoce);
        feedbacksSwitch = (SwitchCompat) rootView.findViewById(R.id.switchFeedbacksVoce);
        solicitacoesSwitch = (SwitchCompat) rootView.findViewById(R.id.switchSolicitacoesVoce);
        ThemeColors.tintSwitch(atividadesSwitch, ThemeColors.getBaseColor(getContext()), Color.parseColor("#e8e8e8"));
        ThemeColors.tintSwitch(feedbacksSwitch, ThemeColors.getBaseColor(getContext()), Color.parseColor("#e8e8e8"));
        ThemeColors.tintSwitch(solicitacoesSwitch, ThemeColors.getBaseColor(getContext()), Color.parseColor("#e8e8e8"));
        // The switch fields must be assigned before this call, which reads and wires them.
        loadNotificationSwitches();
        bindNotificationLabels();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs each time the view is torn down, after any toggles have already been stored in
        // preferences.
        ServiceFactory.newPushRegistration().registerForPush();
    }
}
