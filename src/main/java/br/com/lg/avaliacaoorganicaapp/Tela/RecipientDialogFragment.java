/*
 * Shows a full-screen popup listing the Destinatario objects passed in the arguments, each row
 * with its photo and name. A tap on a row's photo or name builds a Pessoa from that recipient and
 * opens its timeline after the dialog closes; the back button only dismisses. The window is styled
 * in onCreateView and resized to fill the screen in onResume.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.R;

import java.util.ArrayList;
import java.util.List;

public class RecipientDialogFragment extends DialogFragment {
    private View rootView;

    /**
     * The dialog is closed first. The timeline receives a Pessoa
     * holding only id, name and photo URL, plus the back-arrow flag.
     */
    private void openPersonDetails(Pessoa person) {
        // The Pessoa is stored under its class name as key, the same key SearchFragment uses when
        // it returns a chosen Pessoa.
        getDialog().dismiss();

        Bundle args = new Bundle();
        args.putSerializable(Pessoa.class.getName(), person);
        args.putBoolean("KEY_EXIBIR_BACK_ARROW", true);

        TimelineFragment.openTimeline(getActivity(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogPopupTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_pessoas, container);

        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogPopupAnimations;
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // The arguments must hold a List of Destinatario, serialized under that class's name. The
        // cast is unchecked, so another stored type fails only when a row is read.
        List<Destinatario> recipients = (List<Destinatario>)getArguments().getSerializable(Destinatario.class.getName());
        listView.setAdapter(new RecipientAdapter(recipients));

        rootView.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on every resume, once the dialog window exists, so it fills the whole screen
        // instead of keeping the default dialog size.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Keeps the list passed to its constructor by reference; the empty starting list is replaced
     * right away.
     */
    private class RecipientAdapter extends BaseAdapter {
        private List<Destinatario> recipients = new ArrayList<>(0);

        public RecipientAdapter(List<Destinatario> recipients) {
            this.recipients = recipients;
        }

        @Override
        public Destinatario getItem(int position) {
            return recipients.get(position);
        }

        @Override
        public int getCount() {
            return recipients.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if(v== null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.pessoa_dialog_item_lista, parent, false);
            }

            ImageView imv = (ImageView) v.findViewById(R.id.imvFoto);
            TextView tvNome = (TextView) v.findViewById(R.id.tvNome);

            final Destinatario recipient = getItem(position);

            tvNome.setText(recipient.getNome());

            FeedbackViews.loadDestinatarioPhoto(imv, recipient);

            // A new listener is made for each bind and captures this position's recipient, so a
            // recycled row never opens the person it showed earlier. Only the photo and the name
            // react; the rest of the row does not.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the id, name and photo URL are copied into the Pessoa.
                    Pessoa person = new Pessoa(recipient.getId(), recipient.getNome());
                    person.setUrlFoto(recipient.getUrlFoto());

                    openPersonDetails(person);
                }
            };

            imv.setOnClickListener(onClickListener);
            tvNome.setOnClickListener(onClickListener);

            return v;
        }
    }
}
