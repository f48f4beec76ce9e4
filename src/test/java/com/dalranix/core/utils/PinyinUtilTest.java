package com.dalranix.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinyinUtilTest {

	/** One method: the table is copied into the files directory once per class load. */
	@Test
	public void toPinyinReadsTheRawTable() {
		assertEquals("yi", PinyinUtil.toPinyin('\u4e00'));
		assertEquals("zhong", PinyinUtil.toPinyin('中'));
		assertEquals("lv", PinyinUtil.toPinyin('绿'));
		assertEquals("zhuang", PinyinUtil.toPinyin('壮'));
		// the last record: the whole table was copied
		assertEquals("yue", PinyinUtil.toPinyin('\u9fa5'));
		assertEquals("a", PinyinUtil.toPinyin('A'));
		assertEquals("ling", PinyinUtil.toPinyin('〇'));
		assertNull(PinyinUtil.toPinyin('3'));

		assertEquals("abzhong guo ren", PinyinUtil.toPinyin("AB中国, 人!"));
		assertEquals("", PinyinUtil.toPinyin("123"));
	}
}
