/*
 * Holds a single process-wide static flag, isCertifi, which starts out false.
 */
package com.renribex.dhz2.bamen.util;

//游戏参数配置
public class GameConfig {
	public static boolean  isCertifi =false;
}
