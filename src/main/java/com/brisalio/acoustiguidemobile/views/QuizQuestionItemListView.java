/*
 * Shows one quiz question as a tappable row: the row loads the question from Datastore by id,
 * shows its localized title and a points label, and opens the question details screen when tapped.
 * Only ids and the row index are kept, so every method fetches the question again instead of
 * holding a model. update() is the shared refresh. It enables the row based on the current quiz's
 * progress, rewrites the points text and colours answered questions by correctness. setEnabled
 * picks the text colours and shows the question image in colour or greyed out.
 */
package com.brisalio.acoustiguidemobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.QuizQuestionDetailsActivity;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class QuizQuestionItemListView extends LinearLayout {
	private FileImageView image;
	private ThemedTextView points, title;
	private long questionId, tourId;
	private int index;
	/**
	 * Stays null when the current theme defines no colours for this screen, in which case the
	 * colour resources are used.
	 */
	private Theme.Themable themable = null;

	public QuizQuestionItemListView(final Context context, int questionIndex, final long questionUid, long tourUid) {
		super(context);

		inflate(context, R.layout.quiz_question_list_item, this);
		this.title = (ThemedTextView)findViewById(R.id.title);
		this.points = (ThemedTextView)findViewById(R.id.points);
		this.image = (FileImageView)findViewById(R.id.image);

		this.questionId = questionUid;
		this.index = questionIndex;
		this.tourId = tourUid;

		final QuestionModel question = Datastore.getVersionById(questionUid, QuestionModel.class);
		final QuestionModel.QuestionByLanguage localQuestion = Util.byLanguage(question.i18n);

		this.themable = AMTheme.getCurrentTheme().getThemable("quiz_questions", "quiz_question_colours");
		if (localQuestion != null) {
			// Right-to-left text gets a directional mark so it renders in the correct direction
			// inside the HTML title.
			this.title.setHtml(StringUtils.stringWithDirectionalMark(localQuestion == null ? "" : localQuestion.title).toString());

			String qstText = String.valueOf(question.getScore())	;
			// Points text: a correctly answered question shows its score, a wrongly answered one
			// shows "0", and an unanswered one shows "-", each followed by the pts label (score
			// 10, correct → "10 " plus the label).
			this.points.setText(String.format(Locale.US, "%s %s", question.isAnswered() ? (question.isAnsweredCorrect() ? qstText : String.valueOf("0")) : "-",  getContext().getResources().getString(R.string.LABEL_QUIZ_PTS)));

			// For right-to-left locales the alignments are mirrored and the container's children
			// are reversed, so the points sit on the left.
			if(StringUtils.isLocaleRightToLeft()) {
				title.setGravity(Gravity.RIGHT);
				points.setGravity(Gravity.NO_GRAVITY | Gravity.BOTTOM | Gravity.LEFT);
				HomeActivity.reverseLayoutIfRTL((LinearLayout)findViewById(R.id.container));
			}

			// Must run after the ids and the index are assigned, because update() reads them to
			// load the models and to decide whether the row is enabled.
			update();

			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, QuizQuestionDetailsActivity.class);
					// The receiving activity must read these exact extra keys, "questionId" and
					// "tourid".
					intent.putExtra("questionId", question.uid);
					intent.putExtra("tourid", tourId);
					context.startActivity(intent);
				}
			});
		}

	}
	public QuestionModel getQuestion() {
		return Datastore.getVersionById(questionId, QuestionModel.class);
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
		final QuestionModel.QuestionByLanguage localQuestion = Util.byLanguage(question.i18n);
		if (localQuestion != null) {
			int color = getResources().getColor(enable ? R.color.grey_102 : R.color.grey_203);

			if (themable != null) {
				// Theme colours override the resource fallback under the keys "default" and
				// "disable".
				color = this.themable.color.get(enable ? "default" : "disable");
			}

			((TextView)findViewById(R.id.title)).setTextColor(color);
			((TextView)findViewById(R.id.points)).setTextColor(color);
			// An image id of 0 means the question has no image, so the view is removed from the
			// layout.
			this.image.setVisibility(localQuestion.image != 0 ? View.VISIBLE : View.GONE);

			if (localQuestion.image != 0) {
				final File file = Datastore.getFile(localQuestion.image);
				final Bitmap thumbnail = GraphicsUtil.getScaledBitmap(getContext(), file, GraphicsUtil.Scale.SCALE_256x256);
				if (enable) {
					this.image.setImageBitmap(thumbnail);
				} else {
					Bitmap greyedThumbnail = toGrayscale(thumbnail);
					this.image.setImageBitmap(greyedThumbnail);
				}
			}
		}
	}
	/**
	 * Colours the title and points for a correct or wrong answer.
	 */
	public void setSuccess(boolean success) {
		int color = getResources().getColor(success ? R.color.quiz_success_color : R.color.quiz_fail_color);
		if (themable != null) {
			color = themable.color.get(success ? "success" : "fail");
		}

		final QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
		((TextView)findViewById(R.id.title)).setTextColor(color);
		((TextView)findViewById(R.id.points)).setTextColor(color);
	}
	/**
	 * Draws the source onto a new bitmap of the same size through a zero-saturation colour matrix,
	 * which turns every pixel grey; RGB_565 has no alpha channel, so transparency in the source is
	 * not kept.
	 */
	private Bitmap toGrayscale(Bitmap bmpOriginal) {
		int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0f);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}
	public void update() {
		final QuestionModel question = Datastore.getVersionById(questionId, QuestionModel.class);
		final QuizModel quiz = Datastore.getVersionById(TourData.getCurrentQuizId(), QuizModel.class);

		// A row is enabled up to and including the quiz's next question index; with a next index
		// of 2, rows 0 to 2 are enabled and row 3 is greyed.
		setEnabled(index <= quiz.getNextQuestionIndex());
		
		String qstText = String.valueOf(question.getScore());
		this.points.setText(String.format(Locale.US, "%s %s", question.isAnswered() ? (question.isAnsweredCorrect() ? qstText : String.valueOf("0")) : "-", getContext().getResources().getString(R.string.LABEL_QUIZ_PTS)));

		// Called after setEnabled so that success or fail colours replace the enabled/disabled
		// colours; unanswered rows keep the colours setEnabled chose.
		if (question.isAnswered()) {
			this.setSuccess(question.isAnsweredCorrect());
		}
	}
}
