package com.nortedor.util;

import android.os.AsyncTask;

import com.nortedor.BlinkApplication;
import com.nortedor.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks a username against the word list in res/raw/bad_words.txt (one word a line). Names have
 * no spaces, so a word counts when it appears anywhere in the name's letters, ignoring case,
 * digits and symbols: "xX_Shit_Xx" hits "shit". The result comes back on the main thread in
 * onPostExecute.
 */
public class BadWordValidator extends AsyncTask<Void, Void, Boolean> {

    private static List<String> sWords;

    private String mText;
    private WeakReference<Listener> mListener;

    public BadWordValidator(String text, Listener listener) {
        mText = text;
        mListener = new WeakReference<>(listener);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Lower-casing and dropping every non-letter turns "xX_Shit_Xx" into "xxshitxx". Null text
        // counts as empty and so never matches.
        String letters = mText == null ? "" : mText.toLowerCase(Locale.US).replaceAll("[^\\p{L}]", "");
        for (String word : getWords()) {
            if (letters.contains(word)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean hasBadWord) {
        // The listener is held weakly so a closed screen is not kept alive. The result goes out
        // only if the listener passes the check.
        if (CommonUtil.isWeakListenerValid(mListener)) {
            mListener.get().onBadWordCheckFinished(hasBadWord);
        }
    }

    /**
     * Synchronized so that tasks running at once read the file only once. A failed read leaves the
     * list empty, so every name passes, and it is not retried.
     */
    private static synchronized List<String> getWords() {
        if (sWords == null) {
            List<String> words = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    BlinkApplication.get().getResources().openRawResource(R.raw.bad_words), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Words are lower-cased to match the lowered name. Blank lines are skipped
                    // because "" is contained in every string and would flag every name.
                    line = line.trim().toLowerCase(Locale.US);
                    if (!line.isEmpty()) {
                        words.add(line);
                    }
                }
            } catch (Exception e) {
                L.e(e);
            }
            sWords = words;
        }
        return sWords;
    }

    public interface Listener {

        void onBadWordCheckFinished(boolean hasBadWord);
    }
}
