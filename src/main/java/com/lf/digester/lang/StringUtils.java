package com.lf.digester.lang;

import java.beans.Beans;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Characters that getSafeCLIArgument escapes before it decides on quoting.
	 */
	public final static char[] UNALLOWED_CLI = {'<','>','"','\'','$','!','{','}', '\t','\n','\r', '\f'};
	
	public StringUtils() throws InstantiationException
	{
		if (Beans.isDesignTime()) return;
		
		throw new InstantiationException("Do not use this constructor!");
		
	}
	
	public static String concatArray(String[] array, String delimiter)
	{
		return concatArray(array, 0, delimiter);
	}

	public static String concatArray(String[] array, int startIndex, String delimiter)
	{
		StringBuilder buff = new StringBuilder(0);
		for (int i = startIndex; i < array.length; i++)
		{
			// The delimiter goes in only after non-empty output, so {"", "a"} with "," gives "a",
			// not ",a".
			if (buff.length() > 0)
			{
				buff.append(delimiter);
			}
			buff.append(array[i]);
		}

		return buff.toString();
	}	

	
	/**
	 * Returns null both when nothing matches and when the pattern fails to compile.
	 */
	public static String extractFirst(String input, String regex)
	{
		try
		{
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(input);
			if (matcher.find())
			{
				return matcher.group();
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static Vector<String> extractAll(String text, String regex)
	{
		return extractAll(text, regex, 0);
	}

	public static Vector<String> extractAll(String text, String regex, int options)
	{
		Vector<String> results = new Vector<String>(0);
		try
		{
			Pattern pattern = Pattern.compile(regex, options);
			Matcher matcher = pattern.matcher(text);

			while (matcher.find())
			{
				results.addElement(matcher.group());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return results;
	}

	public static String safeReplaceAll(String input, String regex, String replacement)
	{
		// Dollar signs in the replacement would be read as group references, so a placeholder
		// hides them during replaceAll and then becomes a literal dollar again.
		replacement = replacement.replaceAll("[\\$]", "%DOLLAR%");

		input = input.replaceAll(regex, replacement);

		return input.replaceAll("(%DOLLAR%)", "\\$");
	}

	public static String toUnicodeSequence(char c)
	{
		return "\\u" + Integer.toHexString((c >> 0xC) & 0xf).toUpperCase() + Integer.toHexString((c >> 0x8) & 0xf).toUpperCase() + Integer.toHexString((c >> 0x4) & 0xf).toUpperCase() + Integer.toHexString(c & 0xf).toUpperCase();
	}
	
	
	public static String encodeUnicodeSequences(String rawtext, char[] encodeChars)
	{
		for (char current : encodeChars)
		{
			String regex = "[" + current + "]";
			// The extra backslash is consumed by replaceAll's escape handling, which leaves one
			// backslash in the result.
			String replacement = "\\" + toUnicodeSequence(current);
			
			rawtext = safeReplaceAll(rawtext, regex, replacement);
		}
		
		return rawtext;
	}
	
	public static String decodeUnicodeSequences(String rawtext)
	{
		String uregex = "([\\\\][u][0-9A-Fa-f]{1,4})"; // unicodes begin with \\u
		// unicode1-4 hex
		
		Vector<String> u = extractAll(rawtext, uregex);

		for (String current : u)
		{
			// Prefixing a backslash makes the match's backslash literal in the regex; repeated
			// matches are harmless because the first pass replaces every occurrence.
			String replace = "\\" + current;
			String newchar = "" + (char) Integer.parseInt(current.substring(2), 16);
			
			rawtext = safeReplaceAll(rawtext, replace, newchar);
		}

		return rawtext;
	}
	
}
