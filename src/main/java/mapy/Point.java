package mapy;

/**
 * Dvojice celych cisel, napr. index bloku v mrizce map.
 */
public class Point
{
	public int x;
	public int y;
	
	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
