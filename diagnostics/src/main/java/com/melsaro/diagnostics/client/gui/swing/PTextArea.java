package com.melsaro.diagnostics.client.gui.swing;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * Text area that can keep its selection when focus is lost and regained,
 * and that transfers focus on every second tab key press.
 */
public class PTextArea extends JTextArea {
	private int mStartHighlight = -1;
	private int mStopHighlight = -1;
	private FocusListener mPersistentSelectionListener;
	private boolean mFirstTab = true;

	public PTextArea() {
		this(null, null, 0, 0);
	}

	public PTextArea(Document doc) {
		this(doc, null, 0, 0);
	}

	public PTextArea(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
	}

	public PTextArea(String text) {
		this(null, text, 0, 0);
	}

	public PTextArea(String text, int rows, int columns) {
		this(null, text, rows, columns);
	}

	public PTextArea(int rows, int columns) {
		this(null, null, rows, columns);
	}

	/**
	 * Add a focus listener that remembers the selection when focus is lost
	 * and restores it when focus is gained.
	 */
	public void addPersistentSelection() {
		mPersistentSelectionListener = new FocusListener() {
			public void focusGained(FocusEvent e) {
				// Both positions stay -1 until focus is first lost, so nothing is restored before
				// then.
				if (mStartHighlight >= 0 && mStopHighlight >= 0) {
					//  keep the caret at the start of the selection if it was there
					if (getCaretPosition() == mStartHighlight) {
						setCaretPosition(mStopHighlight);
						moveCaretPosition(mStartHighlight);
					} else {
						select(mStartHighlight, mStopHighlight);
					}
				}
			}

			public void focusLost(FocusEvent e) {
				mStartHighlight = getSelectionStart();
				mStopHighlight = getSelectionEnd();
			}
		};
		addFocusListener(mPersistentSelectionListener);
	}

	//  the first tab key press is swallowed, the second one transfers focus
	protected void processComponentKeyEvent(KeyEvent keyEvent) {
		// Every tab is consumed; a counter in mFirstTab makes only every second press move focus,
		// shift choosing the direction.
		if (keyEvent.getKeyCode() == KeyEvent.VK_TAB) {
			keyEvent.consume();
			if (mFirstTab) {
				mFirstTab = false;
			} else {
				mFirstTab = true;
				if (keyEvent.isShiftDown()) {
					transferFocusBackward();
				} else {
					transferFocus();
				}
			}
		} else {
			super.processComponentKeyEvent(keyEvent);
		}
	}

	public void removeNotify() {
		// After this call addPersistentSelection must be called again to keep the selection across
		// focus changes.
		removeFocusListener(mPersistentSelectionListener);
		mPersistentSelectionListener = null;
		super.removeNotify();
	}
}
