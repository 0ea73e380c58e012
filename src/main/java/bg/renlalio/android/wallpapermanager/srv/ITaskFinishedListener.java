/*
 * Callback that receives the list of results a finished task produces.
 */
package bg.renlalio.android.wallpapermanager.srv;

import java.util.List;

public interface ITaskFinishedListener<T>
{
	public abstract void OnTaskFinished(List<T> result);
}
