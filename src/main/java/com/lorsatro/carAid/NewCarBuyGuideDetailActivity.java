/*
 * Shows one question passed in as a MaintainQuestionModel extra: its content as the question, a
 * time line and the answer. The time falls back to the add time, and the answer to a placeholder,
 * when the answer fields are null or the text "null".
 */
package com.lorsatro.carAid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lorsatro.carAid.model.MaintainQuestionModel;

import java.io.Serializable;

public class NewCarBuyGuideDetailActivity extends ParentActivity {

	public static final String BUNDLE_ID_MODEL = "model";
	private TextView question;
	private TextView updateTime;
	private TextView answer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_new_car_buy_guider_detail_page);
		
		question = (TextView)findViewById(R.id.question);
		updateTime = (TextView)findViewById(R.id.update_time);
		answer = (TextView)findViewById(R.id.answer);
		
		// 接收
		Intent intent = getIntent();
		Serializable serializable = intent.getSerializableExtra(BUNDLE_ID_MODEL);
		// Any other extra, or none, leaves all three views as the layout defines them.
		if (serializable instanceof MaintainQuestionModel) {
			MaintainQuestionModel model = (MaintainQuestionModel) serializable;
			question.setText(model.getContent());
			String updateTimeStr = model.getAnswerTime();
			// The literal string "null" is treated like a missing value, e.g. answerTime "null"
			// with addTime "T" shows 更新时间T.
			if ( updateTimeStr==null|| "null".equals(updateTimeStr) ) {
				updateTimeStr = model.getAddTime();
			}
			updateTime.setText("更新时间"+updateTimeStr);
			String answerStr = model.getAnswer();
			// The same "null"-string rule applies to the answer, which then shows the placeholder
			// 暂无回答.
			if ( answerStr==null || "null".equals(answerStr) ) {
				answer.setText("暂无回答");
			} else {
				answer.setText(answerStr);
			}
		}
		
	}

}
