/**
 * What a DialogScreen shows and edits: the kept entry's title and body, and the animation it
 * plays once an entry is confirmed.
 */
public interface MenuModel
{
	/**
	 * Game answers true once any title has been kept.
	 */
	boolean hasEntry();

	String getTitle();

	String getBody();

	void setTitle(String title);

	void setBody(String body);

	Animation createAnimation();
}
