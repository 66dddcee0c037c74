/*
 * Holds one question's type, title, text and answer, set once in the constructor and read through
 * getters only.
 */
package com.prirolix.tunestar.adapter;

/**
 * A feedback question with the staff's answer.
 */
public class AnswerEntry {
	private String type, title, question, answer;

	public AnswerEntry(String type, String title, String question, String answer) {
		this.type = type;
		this.title = title;
		this.question = question;
		this.answer = answer;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
