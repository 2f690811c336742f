/*
 * Runs one quiz question screen. It loads the question from the datastore and may show a
 * pre-question interstitial first. A three-second start countdown follows, then the question
 * appears with answer buttons and, when the question uses a timer, a per-second answer countdown
 * drawn on a circular progress bar. Choosing an answer or running out of time stores the
 * selection, updates the scrapbook and the quiz index, and opens a result activity, whose reply
 * either moves through post-question interstitials to the next question or closes the screen. The
 * UI flow, the two AsyncTask timers and the lifecycle callbacks share questionId, started, timeup
 * and activityStopped, so a countdown can be cancelled and a timeout put off while the activity is
 * stopped.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.QuizAnswerButton;
import com.brisalio.autour.db.Datastore;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.FileImageView;

import java.io.File;

public class QuizQuestionDetailsActivity extends ActivityBase {
    /**
     * Request codes for startActivityForResult: RESULT_CODE (1) opens the result screen and
     * RESULT_RETAKE_CODE (2) opens the retake dialog, and onActivityResult branches on them.
     */
    public static final int RESULT_CODE = 1;
    public static final int RESULT_RETAKE_CODE = RESULT_CODE + 1;

    /**
     * Intent extra key for the long id of the question to show; if the extra is missing, the id
     * read in onCreate is 0.
     */
    public static final String EXTRA_QUIZ_QUESTION_ID = "questionId";
    /**
     * Seconds counted down before the question panel appears.
     */
    private static final int START_QUESTION_TIMEOUT = 3;

    public int startTime;
    private long questionId;
    private long tourId;
    /**
     * True once the start countdown has finished and the question is on screen; answerSelected
     * clears it. onStop cancels the timers only while this is false.
     */
    private boolean started = false;
    /**
     * Set between onStop and onStart/onRestart; timeUp reads it to decide whether a timeout can be
     * handled now.
     */
    private boolean activityStopped = false;
    /**
     * Records that the answer timer ran out while the activity was stopped, so onRestart can apply
     * the timeout later.
     */
    private boolean timeup = false;
    private ProgressBarTask answerCountdownTimer;
    private AsyncTask<Integer, Integer, Void> startQuestionCountdownTimer;
    /**
     * Remaining start-countdown seconds, updated on every tick. A countdown restarted from
     * onRestart resumes from the last value shown: stopped after showing 2, it counts 2 then 1
     * instead of starting again at 3.
     */
    private int countdown = START_QUESTION_TIMEOUT;
    /**
     * Index of the post-addition page on screen; -1 means none yet. loadPostInterstitialScreen
     * increments it before use, and answerSelected resets it.
     */
    private int interstitialIndex = -1;
    private QuestionModel question;
    /**
     * Entry of question.i18n chosen by Util.byLanguage; the code checks it for null before most
     * uses.
     */
    private QuestionModel.QuestionByLanguage localeQuestion;
    /**
     * Question score divided by timer length using integer division, computed in updateQuizData;
     * for example 100 points over 30 seconds gives 3.
     */
    private int scoreInterval;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_quiz_question_details);
        // Both extras fall back to 0 when absent; tourId is passed to every QuizAnswerButton.
        this.questionId = getIntent().getLongExtra(EXTRA_QUIZ_QUESTION_ID, 0);
        this.started = false;
        this.timeup = false;
        this.activityStopped = false;
        this.tourId = getIntent().getLongExtra("tourid", 0);

        // Must run before the check below, because it is what assigns the question field.
        loadPreInterstitialScreen();

        // A question that is already answered, opened while no quiz is current (id 0), prompts a
        // retake dialog. Its reply arrives in onActivityResult under RESULT_RETAKE_CODE.
        if (question.isAnswered() && TourData.getCurrentQuizId() == 0) {
            Intent i = new Intent(QuizQuestionDetailsActivity.this, QuizRetakeDialogActivity.class);
            i.putExtra("isQuestion", true);
            startActivityForResult(i, RESULT_RETAKE_CODE);
        }
    }

    /**
     * Builds the question panel: text, points, timer, image, progress ring and answer buttons. It
     * then either starts the start countdown or, for an answered question, shows the panel at once
     * with the buttons disabled.
     */
    private void updateQuizData() {
        // Reset so each question shows the full three-second countdown.
        countdown = START_QUESTION_TIMEOUT;

        // Calculate score per interval
        scoreInterval = question.getScore() / question.getTimer();

        int remainTime = 0;
        if ((remainTime = question.getTimeRemain()) == -1) {
        }
        ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
        sv.setFillViewport(false);
        ((ThemedTextView) findViewById(R.id.question_text)).setHtml((localeQuestion == null ? "" : localeQuestion.text));
        // Points shown are 0 for an answered but wrong question; otherwise the full score is
        // shown.
        ViewUtils.viewop(this, R.id.number_of_point).setText(String.valueOf(((question.isAnswered() && !question.isAnsweredCorrect()) ? 0 : question.getScore())));
        ViewUtils.viewop(this, R.id.timer).setText(String.valueOf(remainTime));
        ViewUtils.viewop(this, R.id.timer_view).setVisible(question.isUseTimer());
        ViewUtils.viewop(this, R.id.pointsContainer).setVisible(true);

        // The image view is visible only when the localized question has a nonzero image id.
        ViewUtils.viewop(this, R.id.image).setVisible(localeQuestion != null && localeQuestion.image != 0);
        if (localeQuestion != null) {
            ((FileImageView) findViewById(R.id.image)).setFile(Datastore.getFileSupplier(localeQuestion.image));
        }


        // Update the progress bar
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
        // The ring's maximum is the full timer and its progress is the remaining seconds, so it
        // empties as time runs out: with a 30-second timer and 12 seconds left it is 40% full.
        int timer = question.getTimer();
        pb.setMax(timer);

        // Theme colours come from the quiz_detail themable. A missing themable or a missing colour
        // key falls back to a resource colour, and updateProgressbar uses the same pattern.
        Theme.Themable namedTheme = AMTheme.getCurrentTheme().getThemable("quiz_detail", "quiz_question_colours");
        int disableColour;
        if (namedTheme != null && namedTheme.color.get("disable") != null) {
            disableColour = namedTheme.color.get("disable");
        } else {
            disableColour = getResources().getColor(R.color.grey_203);
        }

        // The background layer of the ring is always painted with the disabled colour;
        // setProgressbarColor colours only the progress layer.
        LayerDrawable layerDrawable = (LayerDrawable) pb.getProgressDrawable();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.circular_background);
        gradientDrawable.setColor(disableColour);
        int myColour;
        // The fail colour is used only for an answered wrong question; unanswered and correct
        // questions use the success colour for the points text.
        String key = (question.isAnswered() && !question.isAnsweredCorrect()) ? "fail" : "success";
        if (namedTheme != null && namedTheme.color.get(key) != null) {
            myColour = namedTheme.color.get(key);
        } else {
            myColour = getResources().getColor(R.color.quiz_success_color);
        }
        ViewUtils.viewop(this, R.id.number_of_point).colorText(myColour);
        ViewUtils.viewop(this, R.id.points_label).colorText(myColour);


        updateProgressbar(pb);

        // Load answers
        TableLayout container = (TableLayout) findViewById(R.id.answers);
        // Cleared first because this method runs again for each new question and after a retake.
        container.removeAllViews();
        if (localeQuestion != null) {
            // Determine if we have an image answer in this question.
            // If true, then we use 2-column layout.
            // If false, then one column.
            boolean useTwoColumnAnswers = false;
            for (int i = 0; i < localeQuestion.answers.size(); i++) {
                QuestionModel.Answer answer = localeQuestion.answers.get(i);
                if (answer.image != 0) {
                    useTwoColumnAnswers = true;
                    break;
                }
            }

            // Layout of the answers, for example with 5 answers and at least one image: buttons 0
            // and 1 share a row, as do 2 and 3. Button 4 is the odd end, spans 2 columns and sits
            // centred between spacers. Without images, every button gets its own row.
            int padding = getResources().getDimensionPixelSize(R.dimen.quiz_answer_button_padding);
            int halfPadding = getResources().getDimensionPixelSize(R.dimen.quiz_answer_button_halfpadding);
            TableRow row = null;
            TableLayout.LayoutParams rowLP = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            int count = localeQuestion.answers.size();
            for (int i = 0; i < count; ++i) {
                boolean isOddEndOfTable = false;
                if (useTwoColumnAnswers) {
                    if (i == count - 1 && count % 2 != 0) {
                        isOddEndOfTable = true;
                    }
                }

                // In two-column mode, even-index buttons get right padding and odd-index buttons
                // get left padding, leaving a half-padding gap between them. The odd last button
                // and every one-column button get left half padding only.
                int leftPadding = (isOddEndOfTable || !useTwoColumnAnswers || i % 2 != 0) ? halfPadding : 0;
                int rightPadding = (isOddEndOfTable || !useTwoColumnAnswers || i % 2 != 0) ? 0 : halfPadding;

                TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                QuizAnswerButton btn = new QuizAnswerButton(this, i, tourId);

                lp.weight = 0.5f;
                // Every button has weight 0.5. The odd last one spans both columns.
                lp.span = (isOddEndOfTable) ? 2 : 1;
                lp.setMargins(leftPadding, 0, rightPadding, padding);

                btn.setLayoutParams(lp);
                // A new row starts at each even index, for every button in one-column mode, and
                // whenever no row exists yet.
                if (i % 2 == 0 || !useTwoColumnAnswers || row == null) {
                    row = new TableRow(this);
                    row.setLayoutParams(rowLP);
                    container.addView(row);
                }

                // Two spacers of weight 0.25 flank the 0.5-weight button, so it is centred at half
                // the row width.
                if (isOddEndOfTable) {
                    TableRow.LayoutParams lpSpace = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                    lpSpace.weight = 0.25f;
                    lpSpace.span = 1;

                    View spaceView = new View(this);
                    spaceView.setLayoutParams(lpSpace);
                    row.addView(spaceView);

                    row.addView(btn);

                    spaceView = new View(this);
                    spaceView.setLayoutParams(lpSpace);
                    row.addView(spaceView);
                } else {
                    row.addView(btn);
                }
            }
        }

        // If not question answered yet, then just do timer to the first question.
        if (!question.isAnswered()) {
            initAndStartQuestionTimer();
        } else {
            // Review of an answered question: the countdown is skipped and the buttons cannot be
            // pressed again.
            ViewUtils.viewop(this, R.id.interstitial).setVisible(false);
            ViewUtils.viewop(this, R.id.countdown).setVisible(false);
            ViewUtils.viewop(this, R.id.question_detail).setVisible(true);
            disableAnswerButtons();
        }

        // Ends any earlier timed view event before starting a new timed one for this question;
        // close() ends the last one.
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_QUESTION_VIEWED);
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_QUESTION_VIEWED, getFlurryQuestionParam(), true);
    }

    /**
     * Each call shows the next post-addition page of localeQuestion. Its button calls this method
     * again with the same close flag, so the pages chain. Once the pages run out, close=false
     * loads the next question of the current quiz and close=true finishes the activity.
     */
    public void loadPostInterstitialScreen(final boolean close) {
        interstitialIndex++;
        if (interstitialIndex < localeQuestion.postAdditions.size()) {

            // Show/hide image if we have any one.
            QuestionModel.PostAddition postAddition = localeQuestion.postAdditions.get(interstitialIndex);

            // Visibility depends on the question's pre-image and main image. When either is set, a
            // nonzero postImage on the page is used; otherwise the main image is used.
            if (localeQuestion.preImage == 0 && localeQuestion.image == 0) {
                ViewUtils.viewop(this, R.id.image).setVisible(false);
            } else {
                long fileId = (postAddition.postImage != 0) ? postAddition.postImage : localeQuestion.image;
                FileImageView fileImageView = (FileImageView) findViewById(R.id.image);
                // Uses the local file if it exists; otherwise the image is fetched through
                // ImageDownloadTask.
                File f = Datastore.getFile(fileId);
                if (f.exists()) {
                    fileImageView.setFile(f);
                } else {
                    ImageDownloadTask.loadImage(fileImageView, Datastore.get_file(fileId));
                }

                ViewUtils.viewop(this, R.id.image).setVisible(true);
                ViewUtils.viewop(this, R.id.pointsContainer).setVisible(false);
                ViewUtils.viewop(this, R.id.timer_view).setVisible(false);
            }


            ViewUtils.viewop(this, R.id.interstitial).setVisible(true);
            ViewUtils.viewop(this, R.id.countdown).setVisible(false);
            ViewUtils.viewop(this, R.id.question_detail).setVisible(false);
            // The divider appears on post pages and is hidden on the pre page.
            ViewUtils.viewop(this, R.id.interstitialDivider).setVisible(true);

            ((ThemedTextView) findViewById(R.id.interstitialTitle)).setHtml(StringUtils.stringWithDirectionalMark(postAddition.postTitle).toString());
            ((ThemedTextView) findViewById(R.id.interstitialText)).setHtml(StringUtils.stringWithDirectionalMark(postAddition.postText).toString());
            ((ThemedTextView) findViewById(R.id.interstitialButton)).setText(getResources().getText((interstitialIndex < localeQuestion.postAdditions.size() - 1) ? R.string.LABEL_NEXT : R.string.LABEL_DONE));
            findViewById(R.id.interstitialButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPostInterstitialScreen(close);
                    }
                });

            // Show/hide the spacing
            findViewById(R.id.interstitialSpacing).setVisibility(Platform.isTabletDevice(this) ? View.GONE : View.VISIBLE);
        } else {
            // Also reached at once when the question has no post-additions, because the index
            // check fails on the first call.
            if (!close) {
                // Jump to next question
                QuizModel currentQuiz = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
                questionId = currentQuiz.getQuestionIdByIndex(currentQuiz.getNextQuestionIndex());
                loadPreInterstitialScreen();
            } else {
                close();
            }
        }
    }

    /**
     * Reloads question and localeQuestion from questionId. It shows the pre-question page only for
     * an unanswered question that has both a pre title and pre text; otherwise it builds the
     * question panel directly. The page's button calls updateQuizData.
     */
    public void loadPreInterstitialScreen() {
        question = Datastore.getVersionById(questionId, QuestionModel.class);

        localeQuestion = Util.byLanguage(question.i18n);

        // Check if pre text is valid
        if (question == null || localeQuestion == null || question.isAnswered() || TextUtils.isEmpty(localeQuestion.preText) || TextUtils.isEmpty(localeQuestion.preTitle)) {
            updateQuizData();
        } else {
            ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
            // The interstitial fills the scroll view; updateQuizData turns this off again for the
            // question panel.
            sv.setFillViewport(true);

            // Show/hide image if we have any one.
            if (localeQuestion.preImage == 0 && localeQuestion.image == 0) {
                ViewUtils.viewop(this, R.id.image).setVisible(false);
            } else {
                // The pre-image is preferred over the main question image.
                long fileId = ((localeQuestion.preImage != 0) ? localeQuestion.preImage : localeQuestion.image);
                FileImageView fileImageView = (FileImageView) findViewById(R.id.image);
                File f = Datastore.getFile(fileId);
                if (f.exists()) {
                    fileImageView.setFile(f);
                } else {
                    ImageDownloadTask.loadImage(fileImageView, Datastore.get_file(fileId));
                }
                ViewUtils.viewop(this, R.id.image).setVisible(true);
                ViewUtils.viewop(this, R.id.pointsContainer).setVisible(false);
                ViewUtils.viewop(this, R.id.timer_view).setVisible(false);
            }
            ViewUtils.viewop(this, R.id.interstitial).setVisible(true);
            ViewUtils.viewop(this, R.id.countdown).setVisible(false);
            ViewUtils.viewop(this, R.id.question_detail).setVisible(false);
            ViewUtils.viewop(this, R.id.interstitialDivider).setVisible(false);
            ((ThemedTextView) findViewById(R.id.interstitialTitle)).setHtml(StringUtils.stringWithDirectionalMark(localeQuestion.preTitle).toString());
            ((ThemedTextView) findViewById(R.id.interstitialText)).setHtml(StringUtils.stringWithDirectionalMark(localeQuestion.preText).toString());
            ((ThemedTextView) findViewById(R.id.interstitialButton)).setText((!TextUtils.isEmpty(localeQuestion.preButton) ? localeQuestion.preButton : getResources().getText(R.string.LABEL_OK)));
            findViewById(R.id.interstitialButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateQuizData();
                    }
                });

            // Show/hide the spacing
            findViewById(R.id.interstitialSpacing).setVisibility(Platform.isTabletDevice(this) ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Shows the countdown panel and starts a background task that ticks once per second. Each tick
     * updates the counter on the UI thread, and when the task ends normally onPostExecute calls
     * startQuestion. If the task is cancelled, AsyncTask skips onPostExecute, so the question does
     * not start.
     */
    public void initAndStartQuestionTimer() {
        ViewUtils.viewop(this, R.id.counter).setText(String.valueOf(countdown));
        ViewUtils.viewop(this, R.id.countdown).setVisible(true);
        ViewUtils.viewop(this, R.id.interstitial).setVisible(false);
        ViewUtils.viewop(this, R.id.question_detail).setVisible(false);

        startQuestionCountdownTimer = new AsyncTask<Integer, Integer, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                // With params[0] = 3 it publishes 3, 2 and 1, sleeping one second after each, so
                // the question appears about three seconds after the start. The isCancelled check
                // ends the loop early after cancel.
                for (int i = 0; i < params[0] && !isCancelled(); i++) {
                    try {
                        publishProgress(params[0] - i);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        if (Thread.interrupted()) {
                            break;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                updateQuestionCoundownTimer(values[0]);
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                startQuestion();
            }
        };

        // Started with the current countdown value, not the constant, so a restarted countdown
        // resumes where it stopped.
        startQuestionCountdownTimer.execute(countdown);
    }

    private void updateQuestionCoundownTimer(int i) {
        countdown = i;
        ViewUtils.viewop(this, R.id.counter).setText(String.valueOf(i));
    }

    /**
     * Marks the question as started and shows its panel. The answer timer starts from the model's
     * remaining time, not the full timer, so a reopened question continues its count.
     */
    private void startQuestion() {
        this.started = true;
        ViewUtils.viewop(this, R.id.countdown).setVisible(false);
        ViewUtils.viewop(this, R.id.interstitial).setVisible(false);
        ViewUtils.viewop(this, R.id.question_detail).setVisible(true);

        // Run the timer
        QuestionModel q = Datastore.getVersionById(questionId, QuestionModel.class);
        if (q.isUseTimer()) {
            answerCountdownTimer = (ProgressBarTask) new ProgressBarTask()
                    .execute(q.getTimeRemain());
        }
    }

    public void onBack(View view) {
        close();
    }

    /**
     * answerIndex -1 means a timeout. The selection is stored with the current remaining time and
     * score, the quiz is added to the scrapbook, the per-question flags are reset and the answer
     * timer is cancelled. The quiz index then advances, the buttons are disabled, the result is
     * logged and the result screen opens.
     */
    public void answerSelected(int answerIndex) {
        // Get current quiz to later determine if there is next question
        QuizModel q = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);

        QuestionModel qdata = Datastore.getVersionById(questionId, QuestionModel.class);

        qdata.setUserSelection(answerIndex, qdata.getTimeRemain(), qdata.getUserScore());
        if (q != null) {
            AMScrapbook sb = AMScrapbook.currentScrapbook();
            sb.addQuizItem(q);
            saveScrapbook(sb, true);
        }

        started = false;
        timeup = false;
        // Reset so the next post-interstitial run begins at the first page.
        interstitialIndex = -1;
        if (answerCountdownTimer != null) {
            answerCountdownTimer.cancel(true);
        }

        if (q != null) {
            // Advanced before showResultWindow reads q.getNextQuestionIndex() for the
            // have_another_question extra.
            q.increaseCurrentQuestionIndex();
        }

        disableAnswerButtons();

        // Logged as timeout for -1, otherwise correct or incorrect depending on the stored
        // selection.
        String flurryAnswerResult = (answerIndex == -1 ? "timeout" : (qdata.isAnsweredCorrect() ? "correct" : "incorrect"));
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_QUESTION_RESULT, getFlurryQuestionResultParam(flurryAnswerResult));
        showResultWindow(false, answerIndex);
    }

    /**
     * Handles the timeout at once while visible. While stopped it only sets timeup, and onRestart
     * calls this method again.
     */
    private void timeUp() {
        if (!this.activityStopped) {
            answerSelected(-1);
        } else {
            timeup = true;
        }
    }

    /**
     * Passes the result screen whether another question follows, correctness, whether an answer is
     * stored, the review flag and an answer text.
     */
    public void showResultWindow(boolean isReview, int answerIndex) {
        QuizModel q = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
        QuestionModel qdata = Datastore.getVersionById(questionId, QuestionModel.class);

        Intent resultActivityIntent = new Intent(QuizQuestionDetailsActivity.this, QuizQuestionResultActivity.class);
        resultActivityIntent.putExtra("have_another_question", (q != null ? q.getNextQuestionIndex() < q.getNumberOfQuestions() : false));
        resultActivityIntent.putExtra("isAnsweredCorrect", qdata.isAnsweredCorrect());
        // True only when the stored user answer index is 0 or more.
        resultActivityIntent.putExtra("isAnswered", (getUserSelectedAnswerIndex() >= 0 ? true : false));
        resultActivityIntent.putExtra("isReviewAnswer", isReview);
        // Uses the text of the chosen answer when one was given; on a timeout (-1) it uses the
        // text of the correct answer. A missing answer yields an empty string.
        int correctAnswerIndex = (answerIndex > -1) ? answerIndex : qdata.getCorrectAnswerIndex();
        resultActivityIntent.putExtra("answerText", qdata.getAnswerByIndex(correctAnswerIndex) == null ?
                "" :
                qdata.getAnswerByIndex(correctAnswerIndex).text);
        startActivityForResult(resultActivityIntent, RESULT_CODE);
    }

    /**
     * Colours the rotating progress layer of the ring and the timer text with the same colour.
     */
    private void setProgressbarColor(ProgressBar pb, int colour) {
        LayerDrawable layerDrawable = (LayerDrawable) pb.getProgressDrawable();
        RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.findDrawableByLayerId(R.id.circular_progress);
        GradientDrawable gradientDrawable = (GradientDrawable) rotateDrawable.getDrawable();
        gradientDrawable.setColor(colour);
        ViewUtils.viewop(this, R.id.timer).colorText(colour);
    }

    /**
     * Re-reads the remaining time from the datastore, shows it and sets the ring. The colour is
     * disabled at 0, fail for 1 to 3 seconds and success above that: 5 seconds shows success and 3
     * shows fail.
     */
    private void updateProgressbar(ProgressBar pb) {
        QuestionModel q = Datastore.getVersionById(questionId, QuestionModel.class);
        int remainTime = q.getTimeRemain();
        ViewUtils.viewop(this, R.id.timer).setText(String.valueOf(remainTime));
        pb.setProgress(remainTime);

        Theme.Themable namedTheme = AMTheme.getCurrentTheme().getThemable("quiz_detail", "quiz_question_colours");
        if (remainTime == 0) {
            int colourDisabled;
            if (namedTheme != null && namedTheme.color.get("disable") != null) {
                colourDisabled = namedTheme.color.get("disable");

            } else {
                colourDisabled = getResources().getColor(R.color.grey_203);
            }
            setProgressbarColor(pb, colourDisabled);

        } else if (remainTime <= 3) {
            int colorFail;
            if (namedTheme != null && namedTheme.color.get("fail") != null) {
                colorFail = namedTheme.color.get("fail");
            } else {
                colorFail = getResources().getColor(R.color.quiz_fail_color);
            }
            setProgressbarColor(pb, colorFail);

        } else {
            int colorSuccess;
            if (namedTheme != null && namedTheme.color.get("success") != null) {
                colorSuccess = namedTheme.color.get("success");
            } else {
                colorSuccess = getResources().getColor(R.color.quiz_success_color);
            }
            setProgressbarColor(pb, colorSuccess);
        }
    }

    /**
     * Parameters for the question-viewed event. Without a current quiz, the quiz id is 0 and the
     * index is -1; visit type is review for an answered question and answer otherwise.
     */
    private ImmutableMap<String, String> getFlurryQuestionParam() {
        QuizModel q = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
        QuestionModel qdata = Datastore.getVersionById(questionId, QuestionModel.class);
        QuestionModel.QuestionByLanguage localeQuestion = Util.byLanguage(qdata.i18n);

        ImmutableMap<String, String> eventParams = new ImmutableMap.Builder<String, String>()
                .put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_ID, String.valueOf(q != null ? q.uid : 0))
                .put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ID, String.valueOf(questionId))
                .put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_VISIT_TYPE, (qdata.isAnswered() ? "review" : "answer"))
                .put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_INDEX, String.valueOf(q != null ? q.getQuestionIndexById(questionId) : -1))
                .put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_QUESTION, (localeQuestion == null || localeQuestion.title == null) ? "" : localeQuestion.title)
                .put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_LANGUAGE, Datastore.get_language())
                .build();

        Log.v("FlurryAgent", eventParams.toString());

        return eventParams;
    }

    /**
     * Parameters for the result event. Time taken is timer minus remaining, so 30 − 12 = 18
     * seconds. The answer title is filled only when the stored index lies within the answer count,
     * so a timeout gives an empty string.
     */
    private ImmutableMap<String, String> getFlurryQuestionResultParam(String flurryAnswerResult) {
        // Get answer result string
        QuizModel q = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
        QuestionModel qdata = Datastore.getVersionById(questionId, QuestionModel.class);
        QuestionModel.QuestionByLanguage localeQuestion = Util.byLanguage(qdata.i18n);

        ImmutableMap<String, String> eventParams = new ImmutableMap.Builder<String, String>()
                .put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_ID, String.valueOf(q != null ? q.uid : 0))
                .put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ID, String.valueOf(questionId))
                .put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_INDEX, String.valueOf(q != null ? q.getQuestionIndexById(questionId) : -1))
                .put(Flurry.FLURRY_EVENT_QUESTION_VIEWED_PARAM_LANGUAGE, Datastore.get_language())
                .put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_RESULT, flurryAnswerResult)
                .put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_TIME, String.valueOf(qdata.getTimer() - qdata.getTimeRemain()))
                .put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_INDEX, String.valueOf(qdata.getUserAnswerIndex()))
                .put(Flurry.FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER, (qdata.getUserAnswerIndex() >= 0 && qdata.getUserAnswerIndex() < qdata.getNumberOfAnswers() ? localeQuestion.answers.get(qdata.getUserAnswerIndex()).title : ""))
                .build();

        Log.v("FlurryAgent", eventParams.toString());

        return eventParams;
    }

    /**
     * Cancels the timers only while the question has not started, that is, during the start
     * countdown. Once the question has started, the answer timer keeps running, and if it expires
     * while stopped, timeUp sets timeup.
     */
    @Override
    protected void onStop() {
        this.activityStopped = true;
        if (!this.started) {
            if (answerCountdownTimer != null)
                answerCountdownTimer.cancel(true);
            if (startQuestionCountdownTimer != null)
                startQuestionCountdownTimer.cancel(true);
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.activityStopped = false;
    }

    /**
     * Restarts the start countdown for an unanswered question that had not started and is not on
     * an interstitial; countdown makes it resume from the last value. A timeout put off while
     * stopped is then applied.
     */
    @Override
    protected void onRestart() {
        this.activityStopped = false;
        QuestionModel q = Datastore.getVersionById(questionId, QuestionModel.class);

        if (!q.isAnswered() && !this.started && findViewById(R.id.interstitial).getVisibility() != View.VISIBLE) {
            initAndStartQuestionTimer();
        }

        if (timeup) {
            timeUp();
        }
        super.onRestart();
    }

    /**
     * Cancels both timers, ends the timed view event and logs a cancel result if the question was
     * left unanswered, then finishes.
     */
    public void close() {
        if (answerCountdownTimer != null) {
            answerCountdownTimer.cancel(true);
        }
        if (startQuestionCountdownTimer != null) {
            startQuestionCountdownTimer.cancel(true);
        }

        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_QUESTION_VIEWED);
        if (!isQuestionAlreadyAnswered()) {
            FlurryAgent.logEvent(Flurry.FLURRY_EVENT_QUESTION_RESULT, getFlurryQuestionResultParam("cancel"));
        }

        finish();
    }


    public boolean isQuestionAlreadyAnswered() {
        QuestionModel q = Datastore.getVersionById(questionId, QuestionModel.class);
        return q.isAnswered();
    }

    // Disable buttons
    private void disableAnswerButtons() {
        // Load answers
        ViewGroup container = (ViewGroup) findViewById(R.id.answers);
        // Walks each table row and disables only QuizAnswerButton children, which skips the spacer
        // views around a centred last button.
        for (int i = 0; i < container.getChildCount(); ++i) {
            View b = container.getChildAt(i);
            if (b instanceof TableRow) {
                TableRow row = (TableRow) b;
                for (int j = 0; j < row.getChildCount(); ++j) {
                    View btn = row.getChildAt(j);
                    if (btn instanceof QuizAnswerButton) {
                        ((QuizAnswerButton) btn).disableButton();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Result screen reply: the Next button moves to the next question through the post pages,
        // and a non-review close runs the post pages and then finishes. A review reply leaves the
        // screen as it is.
        if (requestCode == RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                boolean getNext = data.getBooleanExtra("isNextButton", false);
                if (getNext) {
                    QuizModel q = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);
                    // -1 when there is no current quiz. localeQuestion still holds the answered
                    // question, so its post pages are shown before loadPreInterstitialScreen loads
                    // the new id.
                    questionId = (q != null ? q.getQuestionIdByIndex(q.getNextQuestionIndex()) : -1);

                    started = false;
                    timeup = false;
                    loadPostInterstitialScreen(false);

                } else {
                    boolean isReview = data.getBooleanExtra("isReviewAnswer", false);
                    if (!isReview) {
                        loadPostInterstitialScreen(true);
                    }
                }
            }

        } else if (requestCode == RESULT_RETAKE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // On a confirmed retake, init() is called on the current model and the screen is
                // rebuilt from questionId.
                boolean doRetake = data.getBooleanExtra("shouldRetake", false);
                if (doRetake) {
                    question.init();
                    loadPreInterstitialScreen();
                }
            }
        }
    }

    /**
     * Re-reads the question from the datastore on each call instead of using the question field.
     */
    public QuestionModel.Answer getAnswerByIndex(int index) {
        QuestionModel qdata = Datastore.getVersionById(questionId, QuestionModel.class);
        return qdata.getAnswerByIndex(index);
    }

    /**
     * Re-read from the datastore each time; showResultWindow relies on this to see the selection
     * just stored.
     */
    public int getUserSelectedAnswerIndex() {
        QuestionModel qdata = Datastore.getVersionById(questionId, QuestionModel.class);
        return qdata.getUserAnswerIndex();
    }

    /**
     * The per-second answer timer. Each tick writes the remaining seconds into the model, so
     * onRestart and the analytics see current time, and redraws the ring. When the count ends
     * without being cancelled, it stores selection -1 with zero time and score, redraws the ring
     * and calls timeUp; cancel() skips that path.
     */
    private class ProgressBarTask extends AsyncTask<Integer, Integer, Void> {

        protected void onPreExecute() {
        }

        protected Void doInBackground(Integer... params) {
            // With 10 seconds remaining it publishes 10 down to 1, one second apart, and finishes
            // after the last sleep.
            for (int i = 0; i < params[0] && !isCancelled(); i++) {
                try {
                    publishProgress(params[0] - i);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            QuestionModel q = Datastore.getVersionById(QuizQuestionDetailsActivity.this.questionId, QuestionModel.class);
            q.setRemainTime(progress[0]);
            ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
            updateProgressbar(pb);
        }

        protected void onPostExecute(Void param) {
            QuestionModel qdata = Datastore.getVersionById(QuizQuestionDetailsActivity.this.questionId, QuestionModel.class);
            qdata.setUserSelection(-1, 0, 0);
            ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
            // Redraws from whatever remaining time the model reports after the timeout selection
            // is stored.
            updateProgressbar(pb);
            timeUp();
        }
    }
}
