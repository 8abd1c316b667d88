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
	 * @param status
	 * @param commit
	 */
	public void reportStatus(String status, boolean commit);

	/**
	 * 上报事件
	 * @param eventId
	 * @param desc
	 * @param data
	 * @param commit
	 */
	public void reportEvent(String eventId, String desc,
			Map<String, Object> data, boolean commit);


}
