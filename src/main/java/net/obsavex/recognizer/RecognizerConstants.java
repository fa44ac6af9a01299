package net.obsavex.recognizer;

/**
 * Keys for recognizer parameters, matched by string value. XBRL2XBRL_TYPE is looked up as
 * "XBRL2XBRL_ACTION"; any non-empty value enables the XBRL-to-XBRL step and matched-variation
 * selection.
 */
public interface RecognizerConstants {
	/**
	 * 指定的否定概念
	 */
	String SPECIFIED_NEGATED_CONCEPTS = "SPECIFIED_NEGATED_CONCEPTS";

	/**
	 * 规则配置的否定概念
	 */
	String RULE_NEGATED_CONCEPTS = "RULE_NEGATED_CONCEPTS";

	String SCALE_CONCEPT = "SCALE_CONCEPT";

	/**
	 * 指定入口 URI
	 */
	String SPECIFIED_ENTRY_URI = "SPECIFIED_ENTRY_URI";

	/**
	 * 候选入口 URI
	 */
	String CANDIDATE_ENTRY_URIS = "CANDIDATE_ENTRY_URIS";
	
	/**
	 * 使用短入口 URI
	 */
	String USING_SHORT_ENTRY_URI = "USING_SHORT_ENTRY_URI";

	/**
	 * XBRL 转 XBRL 导出类型
	 */
	String XBRL2XBRL_TYPE = "XBRL2XBRL_ACTION";
	
	/**
	 * XBRL 转 XBRL 导出类型 CFAE
	 */
	String XBRL2XBRL_TYPE_CFAE = "CFAE";

	/**
	 * XBRL 转 XBRL 导出路径
	 */
	String XBRL2XBRL_SAVE_PATH = "CFAE";

	/**
	 * 处理结果信息
	 */
	String PROCESS_MESSAGE = "PROCESS_MESSAGE";

	/**
	 * 目标 XBRL 校验结果
	 */
	String TARGET_XBRL_VALIDATE_MESSAGE = "TARGET_XBRL_VALIDATE_MESSAGE";

	/**
	 * target xbrl 
	 */
	String TARGET_XBRL_VALIDATE_OBJECT = "TARGET_XBRL_VALIDATE_OBJECT";
		
	/**
	 * 使用 0101 数据
	 */
	String USING_DATA_0101 = "USING_DATA_0101";
	
	/**
	 * FACT 个数
	 */
	String OBSAVEX_FACT_COUNT = "OBSAVEX_FACT_COUNT";

	/**
	 * 同一 fact 的数值存在偏差的原始事实个数
	 */
	String DATA_PERIOD_0101_CONFLICT_COUNT = "DATA_PERIOD_0101_CONFLICT_COUNT";
	
	/**
	 * 同一 fact 的数值存在偏差的原始事实信息
	 */
	String DATA_PERIOD_0101_CONFLICT_MSG = "DATA_PERIOD_0101_CONFLICT_MSG";
	
	/**
	 * 输出消息.
	 */
	String OUT_MESSAGE = "OUT_MESSAGE";
}
