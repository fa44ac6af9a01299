/*
 * Callback that takes a recognition result and its recognizer, and is closed after use.
 */
package net.obsavex.recognizer;

import java.io.Closeable;

public interface IRecognizeProcessor extends Closeable {
	/**
	 * 处理识别结果
	 * @param result
	 */
	void process(RecognitionResult result,Recognizer recognizer);
}
