/*
 * Element that appends its title to the OUT_MESSAGE process result when its first TestFilter child
 * evaluates true.
 */
package net.obsavex.recognizer;

import net.obsavex.xbrl.core.conformance.AbstractNode;

/**
 * 输出提示信息，一般与filter配合使用，
 * filter成立时，将提示信息追加到输出信息中
 */
public class RecMessage extends AssertionIdCollectingElement {
	
	@Override
	protected void setAttribute(String ns, String p, String l, String v) {
		if ("title".equals(l))
			this.title = v;
	}
	
	/**
	 * Only the first TestFilter child is evaluated. With no TestFilter child the result is false,
	 * so no message is added.
	 */
	private boolean checkCondition(RecognitionResult context){
		for (AbstractNode child : this.getChildren()) {
			if(child instanceof TestFilter){
				return ((TestFilter)child).evaluate(context);
			}
		}
		return false;
	}
	/**
	 * <RecMessage/>节点的处理
	 */
	public void eval(RecognitionResult context) {
		if(checkCondition(context)){
			String msg = context.getProcessResultAsString(RecognizerConstants.OUT_MESSAGE);
			if(msg!=null){
				// Titles from successive messages are joined with no separator.
				msg = msg+title;
			}else{
				msg=title;
			}
			context.setProcessResult(RecognizerConstants.OUT_MESSAGE, msg);
		}
	}

	private String title;
}
