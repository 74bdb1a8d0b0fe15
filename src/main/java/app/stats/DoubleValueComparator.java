/*
 * Orders Map.Entry objects with Double values from highest to lowest, so 5.0 sorts before 2.0;
 * equal values and NaN compare as 0.
 */
package app.stats;

import java.util.Comparator;
import java.util.Map;

public final class DoubleValueComparator implements Comparator
{
	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object lhs, Object rhs)
	{
		Map.Entry e1 = (Map.Entry) lhs;
		Map.Entry e2 = (Map.Entry) rhs;
		
		if (((Double) e1.getValue()).doubleValue() > ((Double) e2.getValue()).doubleValue())
			return -1;
		else if (((Double) e1.getValue()).doubleValue() < ((Double) e2.getValue()).doubleValue())
			return 1;
		else
			return 0;
	}
}
