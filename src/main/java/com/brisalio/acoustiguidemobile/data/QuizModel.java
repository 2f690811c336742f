/*
 * Describes a quiz as an ordered list of question ids with per-language titles and a retake flag.
 * It keeps a taken flag and a next question index in a QuizPref proxy, keyed by uid and current
 * locale like QuestionModel. Each question is loaded through Datastore.getVersionById, so
 * progress, answered checks and results come from each question's stored state. init resets the
 * quiz and every question, after which increaseCurrentQuestionIndex and getNextQuestionIndex move
 * through the list, skipping answered questions.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.ImmutableMap;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Preferences;
import com.brisalio.util.Util;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class QuizModel extends VersionedModel {
    public Map<String, QuizByLanguage> i18n;
    @JsonProperty("prevent_retake")
    public boolean preventRetake;
    public List<Long> questions;

    public static class QuizByLanguage {
        public String title = "";

        QuizByLanguage() {}
    }

    interface QuizPref {
        void setIsTaken(boolean isTaken, String localeKey);
        boolean isTaken(boolean defaultValue, String localeKey);
        void setNextQuestionIndex(int index, String localeKey);
        int nextQuestionIndex(int defaultValue, String localeKey);
    }

    private final static QuizPref pref = Preferences.<QuizPref>create(QuizPref.class);


    /**
     * Registers the type name "quiz" with Datastore, paired with a TypeReference for QuizModel.
     */
    public static void register() {
        Datastore.registerTypeNameOverride("quiz", new TypeReference<QuizModel>(){});
    }

    public boolean isPreventRetake() {
        return preventRetake;
    }

    public void setIsTaken(boolean isTaken) {
        pref.setIsTaken(isTaken, getLocaleKey());
    }

    public boolean isTaken() {
        return pref.isTaken(false, getLocaleKey());
    }

    /**
     * The argument is stored as the next question index, not as an id.
     */
    public void setNextQuestionId(int index) {
        pref.setNextQuestionIndex(index, getLocaleKey());
    }

    /**
     * Only the question at the stored index is checked, because the loop body ends in break either
     * way; if that question is answered, the index is advanced once and re-read. An index at or
     * past the end is returned unchanged.
     */
    public int getNextQuestionIndex() {
        boolean fetched = false;
        int index = pref.nextQuestionIndex(0, getLocaleKey());
        for (int i=index; i<questions.size(); i++) {
            QuestionModel q = Datastore.getVersionById(questions.get(i), QuestionModel.class);
            if (!q.isAnswered())
                break;
            increaseCurrentQuestionIndex();
            fetched = true;
            break;
        }
        if (fetched)
            index = pref.nextQuestionIndex(0, getLocaleKey());
        return index;
    }


    public int getNumberOfQuestions() {
        return questions.size();
    }

    public Long getQuestionIdByIndex(int index) {
        return questions.get(index);
    }

    /**
     * The first match wins for duplicate ids, and -1 means the id is absent.
     */
    public int getQuestionIndexById(long id) {
        int index = 0;
        for (long qid:questions) {
            if (qid == id)
                return index;
            index++;
        }
        return -1;
    }

    public boolean isAnswered() {
        for (long qid:questions) {
            QuestionModel q = Datastore.getVersionById(qid, QuestionModel.class);
            if (q.isAnswered()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each total uses a question's effective score. For example, scores 1000, 500 and 0 (counted
     * as 1000), with the 500 one answered correctly and another answered wrongly, give total_score
     * 2500, score 500, total_answered 2, correct_answered 1 and total 3.
     */
    public Map<String, Integer> getQuizResult() {
        int score = 0;
        int totalScore = 0;
        int totalAnswered = 0;
        int correctedAnswered = 0;
        int total = 0;
        for (long qid:questions) {
            QuestionModel q = Datastore.getVersionById(qid, QuestionModel.class);
            total++;
            totalScore += q.getScore();
            if (q.isAnswered()) {
                totalAnswered++;
                if (q.isAnsweredCorrect()) {
                    correctedAnswered++;
                    score += q.getScore();
                }
            }
        }
        return ImmutableMap.<String, Integer>of("total_score", totalScore, "score", score, "total_answered", totalAnswered, "correct_answered", correctedAnswered, "total", total);
    }

    /**
     * Resets the quiz state, then calls init on each listed question.
     */
    public void init() {
        pref.setIsTaken(false, getLocaleKey());
        pref.setNextQuestionIndex(0, getLocaleKey());
        for (long qid : questions) {
            QuestionModel q = Datastore.getVersionById(qid, QuestionModel.class);
            q.init();
        }
    }

    /**
     * Starts one past the stored index and skips unavailable and answered questions, stopping at
     * the first open one or at the list size. For example, stored 0 with question 1 answered, 2
     * unavailable and 3 open stores 3.
     */
    public void increaseCurrentQuestionIndex() {
        int index = pref.nextQuestionIndex(0, getLocaleKey());
        index++;
        while (index < getNumberOfQuestions()) {
            QuestionModel q = Datastore.getVersionById(getQuestionIdByIndex(index), QuestionModel.class);
            if (Util.byLanguage(q.i18n) == null) { // Not available in current language
                index++;
                continue;
            }
            if (!q.isAnswered())
                break;
            index++;
        }

        pref.setNextQuestionIndex(index, getLocaleKey());
    }

    /**
     * Clears only QuizPref's file, since QuestionModel.deletePref clears a different one.
     */
    public static void deletePref(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(QuizPref.class.getCanonicalName(), 0);
        preferences.edit().clear().commit();
    }

    private String getLocaleKey() {
        String locale = Autour.getAndroidApplication().getResources().getConfiguration().locale.toString();
        return String.valueOf(uid) + "_" + locale;
    }
}
