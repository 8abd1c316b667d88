package com.valnetec.push.analyse.report;

import java.util.Map;

/**
 * @category 分析接口
 *
 */
public interface Reporter
{
	// 公共

	/**
	 * 上报状态
	 * @param key
	 * @param status
	 */
	public void reportStatus(String key, boolean status);

	/**
	 * 上报事件
	 * @param category
	 * @param key
	 * @param props
	 * @param ui
	 */
	public void reportEvent(String category, String key,
			Map<String, Object> props, boolean ui);


}
