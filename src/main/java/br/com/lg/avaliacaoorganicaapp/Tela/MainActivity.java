/*
 * Main screen with five icon tabs. Tabs 0, 1 and 4 swap fragments into containerFragment. Tabs 2
 * and 3 open SecondActivity for a result under request codes 1 and 4, and onActivityResult turns
 * that result into a snackbar. onCreate builds the tabs, then either checks terms acceptance or,
 * in demonstration mode, shows the selected tab. It also enables push defaults, registers for
 * push, creates launcher shortcuts and registers a local receiver that logs out when the session
 * expires. onStart selects currentTab the first time. Tab 1 carries a badge with the unread
 * activities count.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cache.AppEvent;
import app.cache.LocalBroadcasts;
import app.cache.NetworkUtils;
import app.cache.ThemeColors;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.AceiteDoTermoDeResponsabilidade;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.rahimlis.badgedtablayout.BadgedTabLayout;

import java.util.List;

import lib.app.shortcuts.ShortcutBuilder;

public class MainActivity extends AppCompatActivity {

	/**
	 * A new instance starts false, and onCreate runs before its first onStart, so the push setup
	 * in onCreate runs on each creation of the activity.
	 */
	private boolean initialized;
	/**
	 * Index of the highlighted tab; -1 means openFragment showed a screen with no tab highlighted.
	 * Tabs 2 and 3 leave it unchanged, so the previous tab can be highlighted again when their
	 * screen is cancelled.
	 */
	private int currentTab;
	private BadgedTabLayout tabLayout;
	/**
	 * Only ever assigned in dismissDialog, from the fragment tagged DIALOG_TAG.
	 */
	private LoadingDialogFragment dialogFragment;
	/**
	 * Set in onStart; the terms dialogs are built with it.
	 */
	private Context activityContext;
	/**
	 * Filled from preferences in setupQuickActions.
	 */
	Boolean solicitarFeedbackPending = false;
	Boolean enviarFeedbackPending = false;

	private BroadcastReceiver sessionExpiredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Receiver", "Evento: " + intent.getStringExtra("sessaoExpirada403"));
			onSessionExpired();
		}
	};

	/**
	 * Asks the server for the unread count and writes it on tab 1 (activities); a failed call
	 * clears the badge by passing null.
	 */
	private void refreshBadges() {
		ServiceFactory.newFeedbackQuery().countUnreadActivities("0", new ResultCallback<Resposta<Integer>>() {
			@Override
			public void onResult(Resposta<Integer> result) {
				if(result.isSucesso()) {
					tabLayout.setBadgeText(1, result.getDados().toString());
				} else {
					tabLayout.setBadgeText(1, null);
				}
			}
		});
	}

	/**
	 * The badge is refreshed only after the server confirms the mark-as-read, so it never clears
	 * before that.
	 */
	private void markActivitiesAsViewed() {
		ServiceFactory.newFeedbackQuery().markAsRead("0", new ResultCallback<Resposta<Boolean>>() {
			@Override
			public void onResult(Resposta<Boolean> result) {
				if(result.isSucesso()) {
					refreshBadges();
				}
			}
		});
	}

	/**
	 * Both calls use the application context, matching the unregister in onDestroy, and
	 * unregistering first keeps repeated calls from stacking duplicate registrations.
	 */
	private void registerSessionReceiver() {
		// Desregistra o receptor antes de registrá-lo novamente
		LocalBroadcasts.unregisterReceiver(App.getInstance().getApplicationContext(), sessionExpiredReceiver);
		LocalBroadcasts.registerReceiver(App.getInstance().getApplicationContext(), AppEvent.SessaoExpirada, sessionExpiredReceiver);
	}

	/**
	 * Both launcher shortcuts restart TelaInicialActivity in a cleared task with an extra naming
	 * the action.
	 */
	private void setupQuickActions() {

		Intent solicitarIntent = new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, TelaInicialActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		Intent enviarIntent = new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, TelaInicialActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		solicitarIntent.putExtra("SolicitarFeedback", true);
		enviarIntent.putExtra("EnviarFeedback", true);

		ShortcutBuilder solicitarShortcut = ShortcutBuilder.with(this);
		solicitarShortcut.addShortcut("Solicitar Feedback", "Realizar Solicitação de Feedback", R.mipmap.solicitacao_feedback, solicitarIntent);
		solicitarShortcut.build();

		ShortcutBuilder enviarShortcut = ShortcutBuilder.with(this);
		enviarShortcut.addShortcut("Enviar Feedback", "Escrever Feedback", R.mipmap.novo_feedback, enviarIntent);
		enviarShortcut.build();

		// The pending flags come from preferences, not from this activity's intent.
		this.solicitarFeedbackPending = AppPreferences.getBoolean(this.getApplicationContext(), "SolicitarFeedback", false);
		this.enviarFeedbackPending = AppPreferences.getBoolean(this.getApplicationContext(), "EnviarFeedback", false);

		// SolicitarFeedback wins when both flags are set. Each flag is reset to false after its
		// screen is launched, so a shortcut opens its screen once.
		if (this.solicitarFeedbackPending) {
			SecondActivity.TransitionOptions options = new SecondActivity.TransitionOptions(false);
			options.setAnimations(0, 0, 0, 0);
			// Request code 4 matches tab 3's launch, and code 1 below matches tab 2's, so
			// onActivityResult shows the same success snackbars.
			SecondActivity.launchForResult(this, SolicitarFeedbackFragment.class, null, options, 4);
			AppPreferences.putBoolean(this.getApplicationContext(), "SolicitarFeedback", false);
		} else if (this.enviarFeedbackPending) {
			SecondActivity.TransitionOptions options = new SecondActivity.TransitionOptions(false);
			options.setAnimations(0, 0, 0, 0);
			SecondActivity.launchForResult(this, EnviarFeedbackFragment2.class, null, options, 1);
			AppPreferences.putBoolean(this.getApplicationContext(), "EnviarFeedback", false);
		}
	}

	/**
	 * Adding order fixes positions 0–4, which showTab, the badge index 1 and the request-code
	 * handling all rely on.
	 */
	private void setupTabs(BadgedTabLayout tabLayout) {
		TabLayout.Tab tabInicio = tabLayout.newTab();
		tabInicio.setIcon(ThemeColors.tintedDrawable(this, R.drawable.ic_inicio));
		tabLayout.addTab(tabInicio);

		TabLayout.Tab tabAtividades = tabLayout.newTab();
		tabAtividades.setIcon(ThemeColors.tintedDrawable(this, R.drawable.ic_atividades));
		tabLayout.addTab(tabAtividades);

		TabLayout.Tab tabNovo = tabLayout.newTab();
		tabNovo.setIcon(ThemeColors.tintedDrawable(this, R.drawable.ic_novo_feedback));
		tabLayout.addTab(tabNovo);

		TabLayout.Tab tabMensagem = tabLayout.newTab();
		tabMensagem.setIcon(ThemeColors.tintedDrawable(this, R.drawable.ic_mensagem));
		tabLayout.addTab(tabMensagem);

		TabLayout.Tab tabMenu = tabLayout.newTab();
		tabMenu.setIcon(ThemeColors.tintedDrawable(this, R.drawable.ic_menu));
		tabLayout.addTab(tabMenu);
	}

	/**
	 * Whether the save fails or returns false, the current tab is still shown; only an error
	 * snackbar is added.
	 */
	private void acceptTerms(String idTermos, String idPessoa) {
		ServiceFactory.newTermoService()
				.saveAceite(idTermos, idPessoa, new ResultCallback<Resposta<Boolean>>() {
					@Override
					public void onResult(Resposta<Boolean> result) {
						if(!result.isSucesso() || !result.getDados()) {
							showSnackbar(Mensagens.getMensagem("termos_responsabilidades_erro"));
						}
						updateCurrentTab();
					}
				});
	}

	private void handleExpiredSessionExtra() {
		// Extra que informa se a rotina foi executada como reinicialização automática após uma sessão expirada.
		Boolean aposSessaoExpirada = getIntent().getBooleanExtra("aposSessaoExpirada", false);
		if(aposSessaoExpirada != null && aposSessaoExpirada) {
		}
	}

	/**
	 * Reselecting also runs showTab, so tapping tab 2 or 3 again relaunches its screen.
	 */
	private void setupTabListener(BadgedTabLayout tabLayout) {
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				updateCurrentTab();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// All tabs are reset to the plain tint first; showTab then re-tints only tabs 0, 1
				// and 4 as active.
				deselectTabs();
				updateCurrentTab();
			}
		});
	}

	private void deselectTabs() {
		for(int i = 0; i < tabLayout.getTabCount(); i++) {
			ThemeColors.tintTab(this, tabLayout.getTabAt(i));
		}
	}

	private void updateCurrentTab() {
		showTab(tabLayout.getSelectedTabPosition());
	}

	/**
	 * Dismisses the held reference if there is one. If a fragment tagged DIALOG_TAG is still
	 * registered after that, or when no reference is held, it fetches that fragment and dismisses
	 * it too. When no tagged fragment exists, it returns early.
	 */
	private void dismissDialog() {
		if(dialogFragment != null) {
			dialogFragment.dismiss();
			if(getSupportFragmentManager().findFragmentByTag("DIALOG_TAG") == null) {
				return;
			}
		} else if(getSupportFragmentManager().findFragmentByTag("DIALOG_TAG") == null) {
			return;
		}

		dialogFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
		dialogFragment.dismiss();
	}

	/**
	 * The terms description is rendered as HTML. Not cancelable, so the user must accept or
	 * decline. Declining logs out as a user logout, which clears the saved password and
	 * keep-signed-in.
	 */
	private void showTermsDialog(final AceiteDoTermoDeResponsabilidade aceite) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
			// Exibe os termos de uso
			builder.setMessage(Html.fromHtml(aceite.getTermoDeResponsabilidade().getDescricao()));
			builder.setCancelable(false);
			builder.setPositiveButton(Mensagens.getMensagem("termos_responsabilidades_aceitar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					confirmTerms(aceite);
				}
			});
			builder.setNegativeButton(Mensagens.getMensagem("termos_responsabilidades_recusar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					logout(false);
				}
			});
			// show() creates the dialog's views, so the message TextView can only be looked up
			// afterwards.
			AlertDialog alertDialog = builder.show();
			TextView textView = alertDialog.findViewById(android.R.id.message);
			// setJustificationMode needs API 26 (Android O).
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Justifica o texto da mensagem
				textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
			} else {
				// Nas versões anteriores, apenas centraliza o texto
				textView.setGravity(Gravity.CENTER);
			}
	}

	/**
	 * Second, non-cancelable confirmation: "Sim" saves the acceptance. "Não" shows a notice whose
	 * OK logs out as a user logout.
	 */
	private void confirmTerms(final AceiteDoTermoDeResponsabilidade aceite) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		// Confirmação de aceite dos termos de uso
		builder.setTitle("Termos de uso");
		builder.setMessage("Eu li e concordo com os Termos de Uso.");

		builder.setCancelable(false);

		builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				acceptTerms(aceite.getTermoDeResponsabilidade().getId(), aceite.getIdPessoa());
			}
		});

		builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				AlertDialog.Builder builderInner = new AlertDialog.Builder(activityContext);

				builderInner.setCancelable(false);

				builderInner.setMessage("Para usar o app Feedback Gen.te é necessário aceitar os termos.");
				builderInner.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout(false);
					}
				});
				builderInner.show();
			}
		});

		AlertDialog alertDialog = builder.show();
		TextView textView = alertDialog.findViewById(android.R.id.message);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Justifica o texto da mensagem
			textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
		} else {
			// Nas versões anteriores, apenas centraliza o texto
			textView.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * No snackbar is shown for a null message or while the network is unavailable; it is anchored
	 * to the tab layout.
	 */
	private void showSnackbar(String message) {
		if(message != null && NetworkUtils.isNetworkAvailable()) {
			Snackbar.make(tabLayout, message, Snackbar.LENGTH_SHORT).show();
		}
	}

	/**
	 * No back stack entry, so Back does not return to the replaced fragment.
	 */
	private void replaceFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.containerFragment, fragment);
		transaction.commit();
	}

	/**
	 * Entries share the name BACKSTACK so showTab can pop all of them at once with
	 * POP_BACK_STACK_INCLUSIVE.
	 */
	private void addFragmentToBackstack(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("BACKSTACK");
		transaction.replace(R.id.containerFragment, fragment);
		transaction.commit();
	}

	/**
	 * Any position outside 0–4, such as -1 from getSelectedTabPosition with nothing selected, does
	 * nothing.
	 */
	private void showTab(int position) {
		switch(position) {
			case 0:
				currentTab = position;

				ThemeColors.tintTabWithBase(this, tabLayout.getTabAt(position));
				getSupportFragmentManager().popBackStack("BACKSTACK", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				replaceFragment(new TimelineFragment());
				refreshBadges();
				break;
			case 1:
				currentTab = position;

				ThemeColors.tintTabWithBase(this, tabLayout.getTabAt(position));
				markActivitiesAsViewed();
				replaceFragment(new MinhasAtividadesFragment());
				break;
			// Tabs 2 and 3 open a separate screen and leave currentTab unchanged.
			case 2:
				refreshBadges();

				SecondActivity.TransitionOptions options = new SecondActivity.TransitionOptions(false);
				options.setAnimations(0, 0, 0, 0);

				SecondActivity.launchForResult(this, EnviarFeedbackFragment2.class, null, options, 1);

				break;
			case 3:
				refreshBadges();

				SecondActivity.TransitionOptions options1 = new SecondActivity.TransitionOptions(false);
				options1.setAnimations(0, 0, 0, 0);

				SecondActivity.launchForResult(this, SolicitarFeedbackFragment.class, null, options1, 4);
				break;
			case 4:
				refreshBadges();
				currentTab = position;

				getSupportFragmentManager().popBackStack("BACKSTACK", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				ThemeColors.tintTabWithBase(this, tabLayout.getTabAt(position));
				replaceFragment(new MenuFragment());
				break;
		}
	}

	/**
	 * A session expiry logs out without clearing the saved password or keep-signed-in.
	 */
	private void onSessionExpired() {
		logout(true);
	}

	/**
	 * Both outcomes of the fetch dismiss the loading dialog; the catch only logs exceptions thrown
	 * while starting the request.
	 */
	private void checkTerms() {
		try {
			ServiceFactory.newTermoService()
					.fetchAceite(Sessao.getInstancia().getPessoa().getId(), new ResultCallback<Resposta<AceiteDoTermoDeResponsabilidade>>() {
						@Override
						public void onResult(Resposta<AceiteDoTermoDeResponsabilidade> aceite) {
							// A failed fetch is treated like accepted terms, so the current tab is
							// shown.
							if(!aceite.isSucesso() || aceite.getDados().isAceito()) {
								updateCurrentTab();
							} else {
								// exibe os termos
								showTermsDialog(aceite.getDados());
							}

							dismissDialog();
						}
					});
		} catch(Exception ex) {
			Log.d("Erro Termo de us0",ex.getMessage());
		}
	}

	/**
	 * Both branches end the server session. Only a user logout also turns off keep-signed-in,
	 * clears the saved password and asks TelaInicialActivity to skip the splash.
	 */
	private void logout(boolean sessaoExpirada) {
		Intent intent = null;

		if(sessaoExpirada) {
			ServiceFactory.newFeedbackService().logout();
			intent = new Intent(this, TelaInicialActivity.class);
		} else {
			ServiceFactory.newFeedbackService().logout();
			AppPreferences.putBoolean(this, "KEY_MANTER_CONECTADO", false);
			AppPreferences.putString(this, "KEY_SENHA", null);
			intent = new Intent(this, TelaInicialActivity.class);
			intent.putExtra("KEY_MOSTRAR_SPLASH", false);
		}

		// Set after logout, so it reflects the state once the session is cleared.
		intent.putExtra("KEY_RECARREGAR_DADOS_PORTAL", !Sessao.getInstancia().isModoDemonstracao());

		// This activity is finished before the start screen is launched.
		finish();
		startActivity(intent);
	}

	/**
	 * Clearing currentTab and every tab's tint shows that no tab matches the fragment; the back
	 * stack lets Back return to the previous screen.
	 */
	public void openFragment(Fragment fragment, Bundle args) {
		currentTab = -1;
		deselectTabs();

		fragment.setArguments(args);
		addFragmentToBackstack(fragment);
	}

	public View getTabLayout() {
		return tabLayout;
	}

	/**
	 * Selecting fires the tab listener, and reselecting the current tab fires onTabReselected, so
	 * either path ends in showTab. A position with no tab makes getTabAt return null.
	 */
	public void selectTabItem(int position) {
		tabLayout.getTabAt(position).select();
	}

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Opening tab 2 left every tab plain-tinted by deselectTabs. A cancelled send therefore
		// re-highlights the tab still held in currentTab, unless a detached fragment set it to -1.
		if(resultCode != RESULT_OK) {
			if(resultCode == RESULT_CANCELED && requestCode == 1 && currentTab != -1) {
				// Cancelou a criação do feedback, então volta a destacar a aba atual
				ThemeColors.tintTabWithBase(this, tabLayout.getTabAt(currentTab));
			}

			return;
		}

		// A missing message extra yields null, which showSnackbar ignores.
		switch(requestCode) {
			case 1: // Envio de feedbacks
				showSnackbar(data.getStringExtra("msgFeedbackSucesso"));
				break;
			case 4: // Solicitação de feedbacks
				showSnackbar(data.getStringExtra("msgSolicitacaoFeedbackSucesso"));

				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first unwinds fragments added with openFragment; only an empty back stack finishes
		// the activity.
		if(!getSupportFragmentManager().popBackStackImmediate()) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		tabLayout = findViewById(R.id.tabLayout);
		// The tabs are added before the listener is attached, so the automatic selection of the
		// first added tab runs no showTab.
		setupTabs(tabLayout);
		refreshBadges();

		handleExpiredSessionExtra();

		setupTabListener(tabLayout);

		// Terms are checked only when isModoDemonstracao is false. Otherwise the tab is shown directly.
		if(!Sessao.getInstancia().isModoDemonstracao()) {
			checkTerms();
		} else {
			updateCurrentTab();
		}
		
		// enableDefaults runs before registerForPush so a first registration sends the
		// notification flags as true.
		if(!initialized) {
			ServiceFactory.newPushRegistration().enableDefaults();
			ServiceFactory.newPushRegistration().registerForPush();
		}
		
		// Can immediately launch a feedback screen when a shortcut left a pending flag.
		setupQuickActions();
		
		registerSessionReceiver();
	}

	/**
	 * The toolbar home button behaves like Back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}

		onBackPressed();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears any loading dialog still showing when the activity returns.
		dismissDialog();

		// Outside demonstration mode, a session without permission is refreshed. Any
		// TimelineFragment then reopens the current person's timeline, whatever the refresh
		// result.
		if(!Sessao.getInstancia().isPossuiPermissao() && !Sessao.getInstancia().isModoDemonstracao()) {
			ServiceFactory.newFeedbackService().refreshSession( new ResultCallback<Resposta<Boolean>>() {
				@Override
				public void onResult(Resposta<Boolean> result) {
					List<Fragment> fragments = getSupportFragmentManager().getFragments();
					if(fragments != null) {
						for(Fragment fragment : fragments) {
							if(fragment instanceof TimelineFragment) {
								((TimelineFragment) fragment).openTimelineOf(Sessao.getInstancia().getPessoa());
							}
						}
					}
				}

			});
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Same application context as the registration, so the same receiver is removed.
		LocalBroadcasts.unregisterReceiver(App.getInstance().getApplicationContext(), sessionExpiredReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Assigned here, so the terms dialogs depend on onStart having run before the terms check
		// returns.
		activityContext = this;

		// On the first start the tab at currentTab (0 unless openFragment changed it) is selected.
		// On later starts, a screen opened by openFragment keeps all tabs plain-tinted.
		if(!initialized) {
			selectTabItem(currentTab);
			initialized = true;
		} else if(currentTab == -1) {
			deselectTabs();
		}
	}
}
