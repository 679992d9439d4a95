/*
 * Holds a lap time value and bonus points in public fields.
 */
package NorriTor;

public final class TimeRecord
{
	public long	lapTimeMillis;
	public int		bonusPoints;
}
