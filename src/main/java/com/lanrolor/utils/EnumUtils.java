package com.lanrolor.utils;

public class EnumUtils
{
	/**
	 * Attempts to match and return the enum value based on case-insensitive string
	 * and return null if it fails.
	 *
	 * @param enumType
	 * @param str
	 * @param <E>
	 * @return
	 */
	public static <E extends Enum<E>> E tryValueOf(Class<E> enumType, String str)
	{
		try
		{
			// A null str makes compareToIgnoreCase throw NullPointerException, which is not caught
			// here.
			for (E ev : enumType.getEnumConstants())
			{
				if (ev.name().compareToIgnoreCase(str) == 0)
				{
					return ev;
				}
			}
		} catch (IllegalArgumentException ignored)
		{
		}
		return null;
	}
}
