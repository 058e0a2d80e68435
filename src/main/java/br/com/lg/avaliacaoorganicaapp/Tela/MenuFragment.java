/*
 * Builds the app menu screen: a styled toolbar, a profile header filled from the session's Pessoa,
 * a fixed list of four entries and a control for changing the profile photo. Each list tap is
 * routed by the item's string id: ids "1" to "3" open a screen through SecondActivity, and "4"
 * asks for confirmation, then logs out and restarts TelaInicialActivity. A photo change starts the
 * intent from buildPhotoIntent with request code 2 and keeps its file. onActivityResult then loads
 * the chosen image, uploads it as base64 and reloads the header photo. rootView and person are set
 * in onCreateView and read by the later callbacks.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.net.request.ServiceFactory;
import app.cache.BitmapEncoder;
import app.cache.CookieUtils;
import app.cache.NetworkUtils;
import app.cache.ThemeColors;
import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.IntentFotoCamera;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuFragment extends Fragment {
    private  View rootView;
    private File photoFile = null;

    private Pessoa person;

    /**
     * Nothing is shown when the text is null or there is no network, so a failed upload while
     * offline gives no message.
     */
    private void showSnackbar(View v, String text) {
        if(text != null && NetworkUtils.isNetworkAvailable())
            Snackbar.make(v, text,  Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Builds its four entries once, taking their titles from Mensagens when the adapter is
     * created. The ids "1" to "4" must match the cases in menuItemClickListener.
     */
    private class MenuAdapter extends BaseAdapter {
        private List< MenuItem > items = new ArrayList<>(Arrays.asList(
            new MenuItem("1", Mensagens.getMensagem("menu_confi_notificacoes"), R.drawable.ic_menuconfiguracoes),
            new MenuItem("2", Mensagens.getMensagem("menu_termos_responsabilidades"), R.drawable.ic_menutermos),
            new MenuItem("3", Mensagens.getMensagem("menu_sobre"), R.drawable.ic_menusobre),
            new MenuItem("4", Mensagens.getMensagem("menu_sair"), R.drawable.ic_menusair)
        ));

        @Override
        public MenuItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row when one is passed in and only inflates a new one when v is
         * null.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if(v == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.lista_menu_item_lista, parent, false);
            }

            MenuItem item = getItem(position);

            ImageView imvIcon = (ImageView) v.findViewById(R.id.imvIcone);
            imvIcon.setImageResource(item.iconRes);

            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitulo);
            tvTitle.setText(item.title);

            return v;
        }

        /**
         * Two items are equal when their ids match; the title and icon are ignored, and null or
         * any other type is never equal.
         */
        class MenuItem {
            String id;
            String title;
            int    iconRes;

            public MenuItem(String id, String title, int iconRes) {
                this.id = id;
                this.title = title;
                this.iconRes = iconRes;
            }

            @Override
            public boolean equals(Object o) {
                if(o == null)
                    return false;

                if(o instanceof MenuItem)
                    return this.id.equals(((MenuItem) o).id);

                return false;
            }
        }
    }

    /**
     * Needs rootView already inflated and a host that is an AppCompatActivity, because of the cast
     * below; onCreateView calls it right after inflation.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ThemeColors.styleToolbar(getActivity(), toolbar);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        CustomToolbar customToolbar = new CustomToolbar(toolbar);
        customToolbar.setTitle(Mensagens.getMensagem("menu_titulo"));
        customToolbar.attach();
    }

    /**
     * Cases "1" to "3" only pick the target class and fall through to the launch at the end. "4"
     * and unknown ids return first, so launch never receives a null class.
     */
    private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MenuAdapter.MenuItem item = (MenuAdapter.MenuItem) parent.getItemAtPosition(position);
            Class targetClass = null;

            switch(item.id) {
                case "1": // Notificações
                    targetClass = NotificacoesFragment.class;
                    break;

                case "2": // Termos
                    targetClass = TermosResponsabilidadeFragment.class;
                    break;

                case "3": // Sobre
                    targetClass = SobreFragment.class;
                    break;

                case "4": // Sair
                    AlertDialog.Builder sairDialogBuilder = new AlertDialog.Builder(getContext());
                    sairDialogBuilder.setTitle(Mensagens.getMensagem("sair_aviso"))
                        .setMessage(Mensagens.getMensagem("sair_texto"))
                        .setPositiveButton(Mensagens.getMensagem("sair_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Outside demonstration mode the server session is closed, cookies
                                // are cleared and the saved "stay connected" flag and password are
                                // reset. In demonstration mode only the restart below happens.
                                if(!Sessao.getInstancia().isModoDemonstracao()) {
                                    ServiceFactory.newFeedbackService().logout();

                                    CookieUtils.clearCookies();
                                    AppPreferences.putBoolean(getContext(), "KEY_MANTER_CONECTADO", false);
                                    AppPreferences.putString(getContext(), "KEY_SENHA", null);
                                }

                                Intent intent = new Intent(getActivity(), TelaInicialActivity.class);
                                intent.putExtra("KEY_MOSTRAR_SPLASH", false);
                                // Portal data is reloaded on the new start screen only after a
                                // real logout, not after leaving demonstration mode.
                                intent.putExtra("KEY_RECARREGAR_DADOS_PORTAL", !Sessao.getInstancia().isModoDemonstracao());

                                // finish() does not destroy the activity at once, so the fragment
                                // is still attached for startActivity on the next line.
                                getActivity().finish();
                                startActivity(intent);

                            }
                        })
                        .setNegativeButton(Mensagens.getMensagem("sair_cancelar"), null)
                        .create().show();
                    return;

                default:
                    return;
            }

            SecondActivity.launch(getContext(), targetClass);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 2 is the request code used by the photo click handler in onCreateView; every other
        // code goes straight to super.
        if(requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }

                String path = null;
                // A Uri returned in the result intent wins. Otherwise the file chosen when the
                // intent was built is used, for camera apps that return no data.
                if (uri != null) {
                    path = uri.toString();
                } else if(photoFile != null) {
                    path = Uri.fromFile(photoFile).toString();
                }

                ImageLoader.getInstance().loadImage(path, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        // The bitmap is sent as a base64 string with type "JPG". The header is
                        // refreshed only when the call succeeds and its data is true; any other
                        // outcome shows an error snackbar.
                        ServiceFactory.newPessoaService().updatePhoto(BitmapEncoder.encodeToBase64(loadedImage), "JPG", new ResultCallback< Resposta<Boolean> >() {
                            @Override
                            public void onResult(Resposta<Boolean> result) {
                                if(result.isSucesso() && result.getDados()) {
                                    // Clears the in-memory image cache so loadPessoaPhoto does not
                                    // reuse the previous bitmap for the profile photo.
                                    ImageLoader.getInstance().clearMemoryCache();

                                    FeedbackViews.loadPessoaPhoto((ImageView)rootView.findViewById(R.id.imvFoto), person);
                                } else {
                                    showSnackbar(rootView, Mensagens.getMensagem("alterar_foto_perfil_erro"));
                                }
                            }
                        });
                    }

                    // A failed image load shows nothing and sends no upload.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                });
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        // The session's Pessoa is read once per view creation and is used by the header fields and
        // by the photo reload after an upload.
        person = Sessao.getInstancia().getPessoa();

        ListView listView = (ListView)rootView.findViewById(R.id.listView);
        listView.setAdapter(new MenuAdapter());
        listView .setOnItemClickListener(menuItemClickListener);

        setupToolbar();

        // PERFIL
        int color = ThemeColors.getBaseColor(getContext());

        TextView tvNome = (TextView)rootView.findViewById(R.id.tvNome);
        tvNome.setTextColor(color);
        tvNome.setText(person.getNome());

        TextView tvCargo = (TextView)rootView.findViewById(R.id.tvCargo);
        // NFD splits accented letters into a base letter plus a combining mark; for example "é"
        // becomes "e" followed by U+0301, which still looks the same.
        tvCargo.setText(Normalizer.normalize(person.getCargo(), Normalizer.Form.NFD));

        TextView tvQtdFeedbacksDados = (TextView)rootView.findViewById(R.id.tvQtdFeedbacksDados);
        tvQtdFeedbacksDados.setTextColor(color);
        tvQtdFeedbacksDados.setText(person.getFeedbacksDados());

        TextView tvQtdFeedbacksRecebidos = (TextView)rootView.findViewById(R.id.tvQtdFeedbacksRecebidos);
        tvQtdFeedbacksRecebidos.setTextColor(color);
        tvQtdFeedbacksRecebidos.setText(person.getFeedbacksRecebidos());

        FeedbackViews.loadPessoaPhoto((ImageView)rootView.findViewById(R.id.imvFoto), person);

        TextView tvAlterarFoto = (TextView)rootView.findViewById(R.id.tvAlterarFoto);
        tvAlterarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned file is kept in photoFile so onActivityResult can fall back to it
                // when the result carries no Uri.
                IntentFotoCamera intentFotoCamera = br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences.buildPhotoIntent(getContext());
                photoFile = intentFotoCamera.getFile();

                Intent intent = intentFotoCamera.getIntent();
                startActivityForResult(intent, 2);
            }
        });

        return rootView;
    }
}
