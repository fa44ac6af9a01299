/*
 * Runs an XBRL-to-XBRL conversion for a recognizer result. setResult must be called first with
 * both the recognizer and its result, because process does nothing but log an error while either
 * is null. process reads the recognizer parameter "XBRL2XBRL_ACTION", and only the value "CFAE"
 * starts a run. Any other value, or a missing one, does nothing.
 */
package net.obsavex.idata.convert;

import net.obsavex.recognizer.RecognitionResult;
import net.obsavex.recognizer.Recognizer;

import org.apache.log4j.Logger;

/***
 * 文档转化控制器.
 */
public class Xbrl2XbrlProcessor {
	private static final Logger logger = Logger.getLogger(Xbrl2XbrlProcessor.class);
	private RecognitionResult result;
    private Recognizer recognizer;

	public RecognitionResult getResult() {
		return result;
	}

	public void setResult(Recognizer rec,RecognitionResult result) {
		this.result = result;
		this.recognizer = rec;
	}

	public void process() {
		if(recognizer == null || result == null){
			logger.error("ONLY support from Recognizer, rec = null");
			return;
		}
		// The value is compared with equals on the literal, so a null parameter simply fails the
		// match and nothing runs.
		Object action = recognizer.getParameter("XBRL2XBRL_ACTION");
		if ("CFAE".equals(action)) {
			 this.runCfae();
		}
	}

	/**
	 * Hands the recognizer and result to a new converter through its fields before convert is
	 * called. Any exception is logged, and its message is stored on the result under
	 * "PROCESS_MESSAGE" rather than being thrown to the caller.
	 */
	private void runCfae() {
		XbrlInstanceConverter converter = new XbrlInstanceConverter();
		converter.recognizer = recognizer;
		converter.recognitionResult = result;
		try {
			converter.convert();
		} catch (Exception e) {
			logger.error("process CFAE", e);
			result.setProcessResult("PROCESS_MESSAGE", e.getMessage());
		}
	}
}
