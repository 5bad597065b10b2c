/*
 * Checks the static helpers of CLIUtils: rejoining arguments that a shell split, making and
 * reading back safe arguments, reading options and flags from a Hashtable, and finding the
 * argument after a switch.
 */
package com.lf.digester.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class CLIUtilsTest
{
	@Test
	public void readsAndWritesCommandLines()
	{
		// Quoted words are joined with spaces and the quotes dropped; an unclosed quote still
		// joins the words but keeps the quote.
		assertArrayEquals(new String[] {"-configdir", "my dir", "-md5"}, CLIUtils.repairCLIArguments(new String[] {"-configdir", "'my", "dir'", "-md5"}));
		assertArrayEquals(new String[] {"-configdir", "dir", "-md5"}, CLIUtils.repairCLIArguments(new String[] {"-configdir", "'dir'", "-md5"}));
		assertArrayEquals(new String[] {"-configdir", "'my dir"}, CLIUtils.repairCLIArguments(new String[] {"-configdir", "'my", "dir"}));

		String text = "<a>\"b\"'c'$d!{e}\tf";
		String safe = CLIUtils.getSafeCLIArgument(text);
		assertFalse(safe, safe.matches(".*[<>\"'$!{}\\s].*"));
		Hashtable<String,String[]> ht = new Hashtable<String,String[]>();
		ht.put("-xmlcomment", new String[] {safe});
		ht.put("-template", new String[] {CLIUtils.getSafeCLIArgument("my template")});
		ht.put("-md5", new String[0]);
		assertEquals(text, CLIUtils.getOption(ht, "-xmlcomment", false));
		assertEquals("\"my template\"", CLIUtils.getOption(ht, "-template", true));
		// Passing true removes the option after reading it.
		assertFalse(ht.containsKey("-template"));
		assertEquals("\"\"", CLIUtils.getSafeCLIArgument(""));
		assertEquals("fallback", CLIUtils.getOption(ht, "-missing", "fallback", false));

		assertTrue(CLIUtils.getFlag(ht, "-md5", false));
		assertTrue(CLIUtils.getFlag(ht, "-md5", true));
		// The flag was removed by the previous call, so it now reads false.
		assertFalse(CLIUtils.getFlag(ht, "-md5", false));

		String[] args = {"-configdir", "dir", "-md5"};
		assertEquals("dir", CLIUtils.getNextArg(args, "-configdir"));
		// -md5 is the last argument, so nothing follows it and the result is null.
		assertNull(CLIUtils.getNextArg(args, "-md5"));
	}
}
