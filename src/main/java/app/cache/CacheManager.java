/*
 * Caches feedback and sentimento items, and the login session, as JSON strings in app preferences.
 * Each item is keyed by its id, and its photo is saved as an image file named from the id plus
 * "fotoCache". The cache JSON records that file's path and the day it was written. Read methods
 * return null when nothing is stored under the key. Staleness checks compare the stored day string
 * with today's day string, so a cache is refreshed at most once per calendar day.
 */
package app.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ImageFileStorage;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.TicksDateHelper;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.CacheFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.CacheSentimento;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Sentimento;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class CacheManager {

	/**
	 * Formats to an eight-digit year-month-day string with no time part, so any two moments on the
	 * same calendar day produce equal strings for the staleness checks.
	 */
	private static SimpleDateFormat formatoData = new SimpleDateFormat("yyyyMMdd");

    static {
        int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
    }

	/**
	 * Removes the JSON entry stored under idCache and deletes the photo file derived from that
	 * same id.
	 */
	public static void clearPhotoCache(Context context, String idCache)
	{
		String fotoCacheKey = idCache + "fotoCache";
		AppPreferences.remove(context, idCache);

		// Deleta a foto do cache caso já exista.
		File file = ImageFileStorage.getCacheFile(fotoCacheKey);
		// getFileStreamPath uses only the file name, so the file is looked up in the app's private
		// files directory whatever directory getCacheFile returned.
		File cacheFile = context.getFileStreamPath(file.getName());
		ImageFileStorage.deleteFile(cacheFile);
	}

	public static void clearSession(Context context)
	{
		AppPreferences.remove(context, "sessaoSalva");
	}

	/**
	 * True when nothing is cached. Otherwise it is true only if the cache was written on an
	 * earlier day and the feedback has no engagement. For example, a feedback cached yesterday
	 * with possuiEngajamento true is not stale, so engaged feedback stays cached across days.
	 */
	public static boolean isFeedbackCacheStale(Context context, String idCache) {
		CacheFeedback cache = readFeedbackCache(context, idCache);
		if (cache == null) {
			return true;
		}
		String hoje = formatoData.format(Calendar.getInstance().getTime());

		return !cache.getDataUltCache().equals(hoje) && !cache.isPossuiEngajamento();
	}

	public static CacheFeedback readFeedbackCache(Context context, String key) {
		//Carrega do cache o feedback
		String cacheString = AppPreferences.getString(context, key);

		if (cacheString != null) {
			return JsonUtil.fromJson(cacheString, CacheFeedback.class);
		}
		return null;
	}

	public static CacheSentimento readSentimentoCache(Context context, String key) {
		String cacheString = AppPreferences.getString(context, key);

		if (cacheString != null) {
			return JsonUtil.fromJson(cacheString, CacheSentimento.class);
		}
		return null;
	}

	/**
	 * Returns null when there is no cache entry or its photo path is empty; otherwise it decodes
	 * the bitmap from the stored path.
	 */
	public static Bitmap readFeedbackPhoto(Context context, String key) {
		CacheFeedback cache = readFeedbackCache(context, key);
		if (cache != null && !StringNormalizer.isEmpty(cache.getCaminhoFoto())) {
			File file = new File(cache.getCaminhoFoto());
			return ImageFileStorage.loadBitmap(file, context);
		}
		return null;
	}

	public static Bitmap readSentimentoPhoto(Context context, String key) {
		CacheSentimento cache = CacheManager.readSentimentoCache(context, key);
		if (cache != null && !StringNormalizer.isEmpty(cache.getCaminhoFoto())) {
			File file = new File(cache.getCaminhoFoto());
			return ImageFileStorage.loadBitmap(file, context);
		}
		return null;
	}

	/**
	 * Unlike feedback, a sentimento has no engagement exception: any cache written before today
	 * counts as stale.
	 */
	public static boolean isSentimentoCacheStale(Context context, String key) {
		CacheSentimento cache = readSentimentoCache(context, key);
		if (cache == null) {
			return true;
		}
		String hoje = formatoData.format(Calendar.getInstance().getTime());

		return !cache.getDataUltCache().equals(hoje);
	}
	
	/**
	 * Copies each saved field into the existing session singleton instead of replacing it, so
	 * references to the singleton held elsewhere see the restored values. A missing or empty entry
	 * leaves the session unchanged.
	 */
	public static void restoreSession(Context context) {
		String jsonSessao = AppPreferences.getString(context, "sessaoSalva");

		if (!StringNormalizer.isEmpty(jsonSessao)) {
			Sessao sessao = JsonUtil.fromJson(jsonSessao, Sessao.class);
			Sessao.getInstancia().setTokenAcesso(sessao.getTokenAcesso());
			Sessao.getInstancia().setModoDemonstracao(sessao.isModoDemonstracao());
			Sessao.getInstancia().setPessoa(sessao.getPessoa());
			Sessao.getInstancia().setAmbiente(sessao.getAmbiente());
			Sessao.getInstancia().setMensagensPersonalizadas(sessao.getMensagensPersonalizadas());
			Sessao.getInstancia().setUrlPortal(sessao.getUrlPortal());
			Sessao.getInstancia().setTenant(sessao.getTenant());
			Sessao.getInstancia().setMensagensPadrao(sessao.getMensagensPadrao());
		}
	}
	
	/**
	 * Stores the JSON under the feedback id, the same key that readFeedbackCache,
	 * readFeedbackPhoto and isFeedbackCacheStale read. The feedback date arrives as ticks and is
	 * converted to the day format before it is stored.
	 */
	public static void saveFeedbackCache(Context context, Feedback feedback, Bitmap fotoFeedback) {
		String fotoCacheKey = feedback.getId() + "fotoCache";
		File feedbackFileImage = ImageFileStorage.getCacheFile(fotoCacheKey);
		String dataFeedback = formatoData.format(TicksDateHelper.ticksToDate(feedback.getDataFeedback()));

		CacheFeedback cacheFeedback = new CacheFeedback();
		cacheFeedback.setId(feedback.getId());
		cacheFeedback.setCaminhoFoto(feedbackFileImage.getPath());
		cacheFeedback.setDataFeedback(dataFeedback);
		cacheFeedback.setDataUltCache(formatoData.format(Calendar.getInstance().getTime()));
		cacheFeedback.setPossuiEngajamento(feedback.isPossuiEngajamento());

		String cache = JsonUtil.toJson(cacheFeedback);

		// The image file is written before the JSON entry, so the stored photo path refers to a
		// file that has already been written. Feedback photos are saved as JPEG.
		ImageFileStorage.saveBitmap(fotoFeedback, Bitmap.CompressFormat.JPEG, feedbackFileImage, context);
		AppPreferences.putString(context, feedback.getId(), cache);
	}

	public static void saveSentimentoCache(Context context, Sentimento sentimento, Bitmap fotoSentimento) {
		String fotoCacheKey = sentimento.getId() + "fotoCache";
		File file = ImageFileStorage.getCacheFile(fotoCacheKey);
		CacheSentimento cache = new CacheSentimento();
		cache.setId(sentimento.getId());
		cache.setCaminhoFoto(file.getPath());
		cache.setDataUltCache(formatoData.format(Calendar.getInstance().getTime()));
		String jsonCache = JsonUtil.toJson(cache);

		// Sentimento photos are saved as PNG, unlike feedback photos, which are JPEG.
		ImageFileStorage.saveBitmap(fotoSentimento, Bitmap.CompressFormat.PNG, file, context);
		AppPreferences.putString(context, sentimento.getId(), jsonCache);
	}

	/**
	 * Serializes the whole session singleton under "sessaoSalva", the key that restoreSession
	 * reads and clearSession removes.
	 */
	public static void saveSession(Context context)
	{
		String jsonSessao = JsonUtil.toJson(Sessao.getInstancia());
		AppPreferences.putString(context, "sessaoSalva", jsonSessao);

	}

}
