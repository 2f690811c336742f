/*
 * Shows a quiz's localized title and its questions as a list headed by a result view, and keeps
 * that list in step with the quiz's progress. onCreate loads the quiz from the "quiz_id" extra and
 * builds the list. When the quiz has been taken and retakes are allowed, it opens
 * QuizRetakeDialogActivity. The dialog's answer returns through onActivityResult, which may reset
 * the quiz and save it to the scrapbook before rebuilding the list. onResume refreshes every child
 * and then enables the next unanswered question, or marks the quiz taken when none is left.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.QuizQuestionItemListView;
import com.brisalio.acoustiguidemobile.views.QuizResultView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;

public class QuizActivity extends ActivityBase {

	protected static final String EXTRA_USER_NAME = "user_name";

	protected static final String EXTRA_COUNTRY = "user_country";

	public static final String EXTRA_QUIZ_ID = "quiz_id";

	/**
	 * Request code for the retake dialog; onActivityResult acts only on this code.
	 */
	public static final int RESULT_CODE = 2;

	/**
	 * Read from the "tourid" extra with 0 as the default; it colours the title bar and is passed
	 * to every question item view.
	 */
	private long tourId;

    /**
     * Null when no version matches the id; onStart and onResume then do nothing and no list is
     * built.
     */
    private QuizModel quiz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        tourId = getIntent().getLongExtra("tourid", 0);
        long quizId = getIntent().getLongExtra(EXTRA_QUIZ_ID, 0);

		setContentView(R.layout.layout_quiz);

        findViewById(R.id.quiz_title_layout).setBackgroundColor(TourData.tourColorByTour(Datastore.getTour(tourId)));

		ViewUtils.viewop(this,R.id.label_quiz).setText(S.MENU_QUIZ().toUpperCase());

        quiz = Datastore.getVersionById(quizId, QuizModel.class);

        if (quiz != null) {
            QuizModel.QuizByLanguage localeQuiz = Util.byLanguage(quiz.i18n);
            ThemedTextView quizTitle = (ThemedTextView) findViewById(R.id.quiz_title);
            // When no translation matches the current language the title is set to an empty string
            // instead of null.
            quizTitle.setHtml(localeQuiz == null ? "" : localeQuiz.title);

            createQuestionList();
            // A retake is offered only when the quiz allows retakes and has already been taken; a
            // quiz that prevents retakes just shows its list.
            boolean hasTakenQuiz = !quiz.isPreventRetake() && quiz.isTaken();
            if (hasTakenQuiz) {
                Intent intent = new Intent(this, QuizRetakeDialogActivity.class);
                startActivityForResult(intent, RESULT_CODE);
            }
        }
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
        if (quiz != null) {
            if (quiz.questions != null) {
                ViewGroup questionContainer = (ViewGroup) findViewById(R.id.questions_list);
                // An empty container means no list was built, so progress is not checked.
                if (questionContainer.getChildCount() != 0) {
                    for (int i = 0; i < questionContainer.getChildCount(); i++) {
                        // Children are told apart by simple class name: question items refresh
                        // their state and the result view reloads its content.
                        if (questionContainer.getChildAt(i).getClass().getSimpleName().equals("QuizQuestionItemListView")) {
                            QuizQuestionItemListView currentQuestionItemListView = (QuizQuestionItemListView) questionContainer.getChildAt(i);
                            currentQuestionItemListView.update();
                        } else if (questionContainer.getChildAt(i).getClass().getSimpleName().equals("QuizResultView")) {
                            QuizResultView view = (QuizResultView) questionContainer.getChildAt(i);
                            view.loadContent();
                        }
                    }
                    // Once the next index reaches the question count, every question has been
                    // answered. For example, with 3 questions a next index of 3 marks the quiz
                    // taken.
                    if (quiz.getNextQuestionIndex() < quiz.getNumberOfQuestions()) {
                        // Child 0 is the result view, and only shown questions have a child, so
                        // the child is found by counting the shown questions before the index.
                        View nextQuestionView = questionChildAt(questionContainer, quiz.getNextQuestionIndex());
                        if (nextQuestionView != null) {
                            // Only the next question's view is enabled here; the others keep
                            // whatever state update() gave them.
                            nextQuestionView.setEnabled(true);
                        }
                    } else {
                        quiz.setIsTaken(true);
                    }
                }
            }
        }
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_CODE && resultCode == RESULT_OK) {
			// Both buttons of the retake dialog set this extra; false leaves the quiz unchanged
			// and only rebuilds the list.
			boolean shouldRetake = data.getBooleanExtra("shouldRetake", false);
			if (shouldRetake) {
                // The quiz is reset before it is added, so the scrapbook receives the cleared
                // quiz, and the rebuilt list shows the same cleared state.
                quiz.init();
                AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
                scrapbook.addQuizItem(quiz);
                saveScrapbook(scrapbook, true);
            }
			createQuestionList();
		}
	}

    /**
     * Maps an index counted over all of quiz.questions to the container child for it. Counting
     * starts at child 1, and rises only for shown questions. For example, with questions A, B, C
     * and B not shown, index 0 gives child 1, and indexes 1 and 2 both give child 2. Returns null
     * when the index is past the list.
     */
    private View questionChildAt(ViewGroup container, int questionIndex) {
        int child = 1;
        int index = 0;
        for (Long questionId : quiz.questions) {
            QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
            // Uses the same test as createQuestionList, so both count children the same way.
            boolean shown = question != null && Util.byLanguage(question.i18n) != null;
            if (index == questionIndex) {
                // A question that is not shown passes its turn to the next shown one.
                return container.getChildAt(child);
            }
            if (shown) {
                child++;
            }
            index++;
        }
        return null;
    }

    private void createQuestionList(){
        ViewGroup questionContainer = (ViewGroup) findViewById(R.id.questions_list);
        // Cleared first so a rebuild after the retake dialog does not add a second set of views.
        questionContainer.removeAllViews();
        QuizResultView view = new QuizResultView(this, quiz.uid, "quiz_questions");
        questionContainer.addView(view);
        // i numbers only the questions that are shown, so skipped questions leave no gap in the
        // numbering.
        int i = 1;
        for (Long questionId : quiz.questions) {
            QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
            // A question gets no view when its version is missing or it has no translation for the
            // current language.
            if (question != null && Util.byLanguage(question.i18n) != null) {
                View childView = new QuizQuestionItemListView(this, i, questionId, tourId);
                i++;
                questionContainer.addView(childView);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (quiz != null) {
            QuizModel.QuizByLanguage localeQuiz = Util.byLanguage(quiz.i18n);
            // ImmutableMap.Builder rejects null values, which is why the title falls back to an
            // empty string.
            ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put(Flurry.FLURRY_EVENT_QUIZ_VIEWED_PARAM_ID, String.valueOf(quiz.uid))
                    .put(Flurry.FLURRY_EVENT_QUIZ_VIEWED_PARAM_NAME, localeQuiz == null ? "" : localeQuiz.title)
                    .put(Flurry.FLURRY_EVENT_QUIZ_VIEWED_PARAM_LANGUAGE, Datastore.get_language())
                    .build();
            // Logs, at verbose level, the same parameters that are sent with the event.
            Log.v("FlurryAgent", params.toString());
            FlurryAgent.logEvent(Flurry.FLURRY_EVENT_QUIZ_VIEWED, params, true);
        }
    }

    @Override
    protected void onStop() {
        // Called whether or not onStart logged the event.
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_QUIZ_VIEWED);
        super.onStop();
    }
}
