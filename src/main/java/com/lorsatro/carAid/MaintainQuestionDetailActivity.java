/*
 * Shows one maintenance question with its time and answer, read from a MaintainQuestionModel
 * passed as a serializable Intent extra under BUNDLE_ID_MODEL.
 */
package com.lorsatro.carAid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lorsatro.carAid.model.MaintainQuestionModel;

import java.io.Serializable;

/**
 * 保养服务问答详情页面
 */
public class MaintainQuestionDetailActivity extends ParentActivity {
	/**
	 * 暂存实体model序列化信息的id
	 */
	public static final String BUNDLE_ID_MODEL = "model";
	/**
	 * 询问信息
	 */
	private TextView question;
	/**
	 * 更新时间信息
	 */
	private TextView updateTime;
	/**
	 * 回答信息
	 */
	private TextView answer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_maintain_question_detail_page);
		question = (TextView) findViewById(R.id.question);
		updateTime = (TextView) findViewById(R.id.update_time);
		answer = (TextView) findViewById(R.id.answer);

		Intent intent = getIntent();
		Serializable serializableModel = intent.getSerializableExtra(BUNDLE_ID_MODEL);
		// A missing extra or one of another type leaves all three views with their layout text.
		if (serializableModel instanceof MaintainQuestionModel) {
			MaintainQuestionModel questionModel = (MaintainQuestionModel) serializableModel;
			question.setText(questionModel.getContent());
			String updateTimeStr = questionModel.getAnswerTime();
			// A missing answer time, or the literal text "null", falls back to the time the
			// question was added.
			if (updateTimeStr == null || "null".equals(updateTimeStr)) {
				updateTimeStr = questionModel.getAddTime();
			}
			updateTime.setText("更新时间" + updateTimeStr);
			String answerStr = questionModel.getAnswer();
			// The same null or "null" check replaces an absent answer with the no-answer
			// placeholder.
			if (answerStr == null || "null".equals(answerStr)) {
				answer.setText("暂无回答");
			} else {
				answer.setText(answerStr);
			}
		}
	}
}
