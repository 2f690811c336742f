/*
 * Drives the app under Robolectric against a local content server to check the quiz flow from end
 * to end, and which question of a partly answered quiz is unlocked. Each test gets a fresh server
 * in setUp. tearDown stops that server, closes the shared Datastore if one is open, and ends the
 * loader. find and texts read an activity's view tree from its decor view. answer takes one
 * question through its countdown, the answer tap and the result dialog, then passes the dialog's
 * result back to the question screen by hand.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.QuizAnswerButton;
import com.brisalio.acoustiguidemobile.views.QuizInfoView;
import com.brisalio.acoustiguidemobile.views.QuizQuestionItemListView;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.Project;
import com.brisalio.autour.db.Datastore;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Taking the sample quiz (150) as a user does: from the tour intro, both questions and their results,
 * then the retake prompt; with analytics on, the usage events it logs.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    /**
     * Started anew for every test and stopped in tearDown.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // The content server the launched app fetches from; the handle is kept so tearDown can
        // stop it.
        server = AppRunner.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // Guarded so that a test which never opened the shared store does not try to stop one that
        // isn't there.
        if (Datastore.sharedConnection() != null)
            Datastore.stop();
        LoaderTestSupport.finish();
    }

    /**
     * Walks the tree depth-first, each view before its children and children in index order, so
     * get(0) is the first match in layout order. A view that does not match is still searched
     * below it.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static List<String> texts(Activity activity) {
        // Matching on these strings has to include the leading U+200E mark the screens show, as
        // the assertions do.
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    @Test
    public void takeTheQuizThenViewTheResults() throws Exception {
        // A build with usage analytics on.
        Project.ENABLE_FLURRY = 1;
        AppRunner.launch();
        // runUntil returns null if the screen does not appear within the timeout; the first launch
        // gets the longest wait.
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
        assertNotNull(home);
        find(home.getWindow().getDecorView(), TourCardCoverView.class).get(0).performClick();
        TourIntroActivity intro = AppRunner.runUntil(TourIntroActivity.class, 5000);
        find(intro.getWindow().getDecorView(), QuizInfoView.class).get(0).performClick();
        QuizActivity quiz = AppRunner.runUntil(QuizActivity.class, 5000);
        assertTrue(texts(quiz).contains("\u200eHighlights quiz"));

        find(quiz.getWindow().getDecorView(), QuizQuestionItemListView.class).get(0).performClick();
        QuizQuestionDetailsActivity details = AppRunner.runUntil(QuizQuestionDetailsActivity.class, 5000);
        // Answer 0 is the right one on the first question, so its result dialog shows the
        // correct-choice label.
        assertTrue(answer(details, 0).contains(S.LABEL_YOU_CHOSE_CORRECTLY()));
        // The question's "Did you know?" page, then the next question.
        assertTrue(texts(details).contains("\u200eEvery visit starts in the entrance hall."));
        // The interstitial button leaves the "Did you know?" page for the next question.
        details.findViewById(R.id.interstitialButton).performClick();
        // On the second question the same first answer is wrong.
        assertTrue(answer(details, 0).contains(S.LABEL_SORRY_WRONG_ANSWER()));
        details.findViewById(R.id.interstitialButton).performClick();
        // After the last question's interstitial there is nothing left to show, so the question
        // screen finishes.
        assertTrue(details.isFinishing());

        // Back on the quiz, which is now taken: opened again, it offers a retake; "view results" keeps the scores.
        ReflectionHelpers.callInstanceMethod(quiz, "onResume");
        // A new QuizActivity built from the same intent stands for reopening the quiz; for a taken
        // quiz it starts the retake dialog.
        QuizActivity again = Robolectric.buildActivity(QuizActivity.class, quiz.getIntent()).setup().get();
        QuizRetakeDialogActivity retake = AppRunner.runUntil(QuizRetakeDialogActivity.class, 2000);
        assertNotNull(retake);
        retake.findViewById(R.id.view_result_button).performClick();
        // Robolectric does not deliver activity results itself, so the retake dialog's result is
        // handed to the reopened quiz by hand.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent,
                shadowOf(retake).getResultCode(), shadowOf(retake).getResultIntent());
        List<String> rows = texts(again);
        // One correct answer scores 1000 pts and the wrong one 0 pts; the rows go into the failure
        // message.
        assertTrue(rows.toString(), rows.contains("1000 pts") && rows.contains("0 pts"));

        // Analytics: each screen ran a session; the quiz and both answers were logged.
        StringBuilder flurry = new StringBuilder();
        // The Flurry agent's output is captured by ShadowLog under this tag; joining the lines
        // lets each indexOf search every message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
            flurry.append(item.msg).append('\n');
        assertTrue(flurry.toString(), flurry.indexOf("session start QuizQuestionDetailsActivity") >= 0);
        assertTrue(flurry.indexOf("event Quiz_Viewed {Quiz_ID=150") >= 0);
        assertTrue(flurry.indexOf("Question_Answer_Result=correct") >= 0);
        assertTrue(flurry.indexOf("Question_Answer_Result=incorrect") >= 0);
    }

    @Test
    public void withTheFirstTwoOfFourAnsweredTheThirdIsNextNotTheFourth() throws Exception {
        // A four-question quiz of its own (quiz 150's progress is kept from the case above).
        Datastore store = LoaderTestSupport.openStore(false, new long[] { 600, 601, 602, 603, 604 });
        // Quiz 600 lists its four questions, 601 to 604, in the order their rows appear.
        store.put_version(new JSONObject("{\"id\":600,\"version_id\":1,\"type\":\"quiz\",\"name\":\"quiz\",\"tags\":\"\","
                + "\"questions\":[601,602,603,604],\"i18n\":{\"en\":{\"title\":\"Four questions\"}}}"));
        for (long id = 601; id <= 604; id++)
            store.put_version(new JSONObject("{\"id\":" + id + ",\"version_id\":1,\"type\":\"quiz_question\",\"name\":\"q\",\"tags\":\"\","
                    + "\"i18n\":{\"en\":{\"title\":\"Question\",\"answers\":[]}}}"));
        // The store is finished before the loader starts on it.
        store.finish();
        LoaderTestSupport.start(new LoaderMediator());
        // The first two answered as the question screen records an answer; the stored next index is still 0.
        for (long id : new long[] { 601, 602 })
            Datastore.getVersionById(id, QuestionModel.class).setUserSelection(0, 10, 1000);

        // Opened as the quiz card opens it: the third question is unlocked, the fourth is not.
        TourData.setCurrentQuiz(600);
        // The quiz id is put as a long, 600L.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra(QuizActivity.EXTRA_QUIZ_ID, 600L);
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        List<QuizQuestionItemListView> rows = find(quiz.getWindow().getDecorView(), QuizQuestionItemListView.class);
        assertEquals(4, rows.size());
        // Rows follow question order: with 601 and 602 answered, index 2 (the third question) is
        // enabled.
        assertTrue(rows.get(2).isEnabled());
        assertFalse(rows.get(3).isEnabled());
    }

    /** Waits out the countdown, taps the answer; returns the result dialog's texts after tapping its button. */
    private static List<String> answer(QuizQuestionDetailsActivity details, int index) throws Exception {
        View question = details.findViewById(R.id.question_detail);
        // Up to 80 rounds of 100 ms, about 8 s, idling the main looper each time so that the
        // countdown can run; the loop stops early once the question shows.
        for (int i = 0; i < 80 && question.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        find(details.getWindow().getDecorView(), QuizAnswerButton.class).get(index).performClick();
        QuizQuestionResultActivity result = AppRunner.runUntil(QuizQuestionResultActivity.class, 2000);
        List<String> texts = texts(result);
        // The dialog's button closes it and sets the result that is handed back below.
        result.findViewById(R.id.dialog_button).performClick();
        // The result is handed back by hand, as with the retake dialog, then the looper is idled
        // so the question screen acts on it.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The texts were read before the dialog closed.
        return texts;
    }
}
