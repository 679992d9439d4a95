/*
 * Holds a rank, a distance and a timestamp in public fields.
 */
package NorriTor;

public final class ProgressData
{
	public byte		rank;
	
	public int			distance;
	
	public long		timestamp;
}
