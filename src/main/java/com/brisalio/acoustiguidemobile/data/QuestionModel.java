/*
 * Holds one quiz question as Jackson maps it, with per-language text, images and answers in i18n
 * and optional timer and score settings. It also tracks the player's progress on the question
 * through a QuestionPref proxy built by Preferences.create. Each stored value is keyed by the
 * question's uid joined with the device's current locale. init writes the starting values and
 * setUserSelection records an answer, while correctness, star rating and answer lookup combine the
 * stored values with the answer list that Util.byLanguage returns from i18n.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;
import com.brisalio.util.Util;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class QuestionModel extends VersionedModel {
    public Map<String, QuestionByLanguage> i18n;
    @JsonProperty("use_timer")
    public Boolean useTimer;
    public long timer;
    public long score;

    interface QuestionPref {
        int userScore(int defaultValue, String localeKey);
        void setUserScore(int score, String localeKey);
        int remainTime(int defaultValue, String localeKey);
        void setRemainTime(int time, String localeKey);
        int userSelectedAnswerIndex(int defaultValue, String localeKey);
        void setUserSelectedAnswerIndex(int userSelectedAnswerIndex, String localeKey);
        boolean isAnswered(boolean defaultValue, String localeKey);
        void setIsAnswered(boolean isAnswered, String localeKey);
    }

    private static QuestionPref pref = Preferences.create(QuestionPref.class);

    public static class QuestionByLanguage {
        public String title;
        public String text;
        public long image;
        @JsonProperty("pre_title")
        public String preTitle;
        @JsonProperty("pre_text")
        public String preText;
        @JsonProperty("pre_image")
        public long preImage;
        @JsonProperty("pre_button")
        public String preButton;
        @JsonProperty("post_additions")
        public List<PostAddition> postAdditions;

        public List<Answer> answers;
    }

    public static class Answer {
        public String title;
        public String text;
        public long image;
        @JsonProperty("correct_answer")
        public boolean correctAnswer = false;
    }

    public static class PostAddition {
        @JsonProperty("post_title")
        public String postTitle;
        @JsonProperty("post_image")
        public long postImage;
        @JsonProperty("post_text")
        public String postText;
    }

    public boolean isUseTimer() {
        // A missing use_timer value counts as on, so only an explicit false turns the timer off.
        return useTimer == null ? true : useTimer;
    }

    public int getUserScore() {
        // Falls back to the full score from getScore when nothing is stored, whereas
        // getNumberOfStars reads with a default of -1.
        return pref.userScore(getScore(), getLocaleKey());
    }
    public int getTimeRemain() {
        return pref.remainTime(getTimer(), getLocaleKey());
    }

    /**
     * Seeds the remaining time and score with the full values, clears the selection to -1 and
     * marks the question unanswered.
     */
    public void init() {
        pref.setRemainTime(getTimer(), getLocaleKey());
        pref.setUserScore(getScore(), getLocaleKey());
        pref.setUserSelectedAnswerIndex(-1, getLocaleKey());
        pref.setIsAnswered(false, getLocaleKey());
    }
    public void setUserScore(int score) {
        pref.setUserScore(score, getLocaleKey());
    }
    public void setRemainTime(int time) {
        pref.setRemainTime(time, getLocaleKey());
    }

    public int getTimer() {
        // A zero timer means 15 seconds' worth of timer value; any other value, negative included,
        // is cast to int unchanged.
        return timer == 0 ? 15 : (int) timer;
    }

    public int getScore() {
        // A score of zero or below means 1000, so the full score used for ratios and totals is
        // always positive.
        return score <= 0 ? 1000 : (int) score;
    }

    /**
     * Writes all three values and sets the answered flag in one call, which isAnsweredCorrect and
     * QuizModel's progress checks read back.
     */
    public void setUserSelection(int userSelectedAnswerIndex, int remainTime, int userScore) {
        pref.setUserSelectedAnswerIndex(userSelectedAnswerIndex, getLocaleKey());
        pref.setRemainTime(remainTime, getLocaleKey());
        pref.setUserScore(userScore, getLocaleKey());
        pref.setIsAnswered(true, getLocaleKey());
    }

    public int getNumberOfStars() {
        int numOfStars = 0;
        // The -1 default sends a question with no stored score into the zero-star branch.
        int userScore = pref.userScore(-1, getLocaleKey());
        if (userScore <= 0)
            numOfStars = 0;
        else {
            // The ratio uses getScore(), so a zero score counts as 1000. With score 1000, a stored 250
            // gives 0.25 and 1 star, 600 gives 2 stars, and 800 gives 3.
            float ratio = ((float) userScore) / getScore();
            Debug.print("ratio=" + ratio);
            if (ratio <= 0.25f)
                numOfStars = 1;
            else if (ratio > 0.25f && ratio <=0.75f)
                numOfStars = 2;
            else
                numOfStars = 3;
        }

        return numOfStars;
    }

    /**
     * Returns null for an index outside 0..size-1, or when there is no language entry or answer
     * list.
     */
    public Answer getAnswerByIndex(int index) {
        Answer ans = null;
        QuestionByLanguage byLanguage = Util.byLanguage(i18n);
        List<Answer> answers = byLanguage == null ? null : byLanguage.answers;
        if (answers != null && index < answers.size() && index >= 0)
            ans = answers.get(index);
        return ans;
    }

    public int getUserAnswerIndex() {
        return pref.userSelectedAnswerIndex(-1, getLocaleKey());
    }

    public void setIsAnswered(boolean isAnswered) {
        pref.setIsAnswered(isAnswered, getLocaleKey());
    }

    public boolean isAnswered() {
        return pref.isAnswered(false, getLocaleKey());
    }

    /**
     * The index advances for every entry, null ones included, so it matches list positions; the
     * result is true when the stored selection sits on any answer flagged correct.
     */
    public boolean isAnsweredCorrect() {
        if(!isAnswered()) {
            return false;
        } else {
            int index = 0;
            QuestionByLanguage localeQuestion = Util.byLanguage(i18n);
            if(localeQuestion != null) {
                for(Answer ans : Util.byLanguage(i18n).answers) {
                    if(ans == null) {
                        index++;
                    } else {
                        if(ans.correctAnswer) {
                            if (index == getUserAnswerIndex()) {
                                return true;
                            }
                        }
                        index++;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns the position of the first answer flagged correct, and 0 when there is no such answer
     * or no language entry, the same as a correct first answer.
     */
    public int getCorrectAnswerIndex() {
        int correctAnswerIndex = 0;
        int index = 0;
        if (Util.byLanguage(i18n) != null) {
            for(Answer ans : Util.byLanguage(i18n).answers) {
                if(ans == null) {
                    index++;
                } else {
                    if(ans.correctAnswer) {
                        correctAnswerIndex = index;
                        break;
                    }
                    else {
                        index++;
                    }
                }
            }
        }
        return correctAnswerIndex;
    }

    /**
     * Clears the shared preferences file named after QuestionPref's canonical name, committing
     * synchronously.
     */
    public static void deletePref(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(QuestionPref.class.getCanonicalName(), 0);
        preferences.edit().clear().commit();
    }

    /**
     * For example, uid 42 under locale en_US gives "42_en_US", so switching device language reads
     * a separate set of values.
     */
    private String getLocaleKey() {
        String locale = Autour.getAndroidApplication().getResources().getConfiguration().locale.toString();
        return String.valueOf(uid) + "_" + locale;
    }

    public int getNumberOfAnswers() {
        QuestionByLanguage byLanguage = Util.byLanguage(i18n);
        List<Answer> answers = byLanguage == null ? null : byLanguage.answers;
        return answers == null ? 0 : answers.size();
    }
}
