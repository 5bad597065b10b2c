/*
 * Static helpers for command-line text: rejoining single-quoted tokens that were split on spaces,
 * escaping and quoting one value for a command line, and reading a parsed option table while
 * optionally removing entries. getOption decodes the escapes that getSafeCLIArgument writes.
 */
package com.lf.digester.cli;

import com.lf.digester.lang.StringUtils;

import java.beans.Beans;
import java.util.Hashtable;
import java.util.Vector;

public class CLIUtils {
	
	/**
	 * Outside bean design time construction always throws, since every member is static.
	 */
	public CLIUtils() throws InstantiationException
	{
		if (Beans.isDesignTime()) return;
		
		throw new InstantiationException("Do not use this constructor!");
		
	}
	/**
	 * A token starting with a quote opens a buffer that gathers later tokens, space-joined, until
	 * one ends with a quote, e.g. {"a", "'b", "c'"} gives {"a", "b c"}; an unclosed buffer is
	 * emitted at the end with its leading quote kept.
	 */
	public static String[] repairCLIArguments(String[] args)
	{
		Vector<String> s = new Vector<String>(0);
		
		StringBuilder buff = null;
		for (String current : args)
		{
			if (buff != null)
			{
				buff.append(' ').append(current);
				
				if (current.endsWith("'"))
				{
					s.addElement(buff.toString().replaceAll("(^[']|[']$)", ""));
					buff = null;
				}
			}
			else
			{
				// The length check stops a lone quote token from counting as both opening and
				// closing; it opens a buffer instead.
				if (current.length() > 1 && current.startsWith("'") && current.endsWith("'"))
				{
					s.addElement(current.substring(1, current.length() - 1));
				}
				else if (current.startsWith("'"))
				{
					buff = new StringBuilder(current);
				}
				else
				{
					s.addElement(current);
				}
			}
		}
		
		if (buff != null) s.addElement(buff.toString());
		
		String[] newargs = new String[s.size()];
		for (int i = 0; i < newargs.length; i++)
		{
			newargs[i] = s.elementAt(i);
		}
		
		return newargs;
	}
	
	public static String getSafeCLIArgument(String text)
	{
		text = StringUtils.encodeUnicodeSequences(text, StringUtils.UNALLOWED_CLI);
		
		String regex = "([\\s])"; // remaining whitespace requires quoting
		
		String firstWhitespace = StringUtils.extractFirst(text, regex);
		
		if (firstWhitespace != null)
		{
			return "\"" + text + "\"";
		}
		else if (text.isEmpty())
		{
			return "\"\"";
		}
		else
		{
			return text;
		}
		
	}
	
	public static boolean getFlag(Hashtable<String,String[]> ht, String flag, boolean rmv)
	{
		boolean v = false;
		
		try
		{
			v = ht.containsKey(flag);
			
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			if (rmv) ht.remove(flag);
		}
		
		return v;
	}
	
	public static String getOption(Hashtable<String,String[]> ht, final String opt, boolean rmv)
	{
		return getOption(ht, opt, "", rmv);
	}

	public static String getOption(Hashtable<String,String[]> ht, final String opt, String defaultValue, boolean rmv)
	{
		String v = defaultValue;
		try
		{
			// Multiple values join with spaces, e.g. {"x", "y"} gives "x y"; the default value
			// passes through decoding too.
			if (ht.get(opt) != null) v = StringUtils.concatArray(ht.get(opt), " ");
			v = StringUtils.decodeUnicodeSequences(v);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (rmv) ht.remove(opt);
		}
		
		return v;
	}
	
	public static String getNextArg(String[] args, String arg)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals(arg))
			{
				if (i + 1 < args.length)
				{
					return args[i+1];
				}
			}
		}
		
		return null;
	}
	

	
}
