package android.support.mdroid.cache;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 可缓存的数据模型列表
 */
public class CachedList<T extends CachedModel> extends CachedModel
{
	private static final long serialVersionUID = 1L;

	private ArrayList<T> list = new ArrayList<T>();

	public CachedList()
	{
	}

	public CachedList(String id)
	{
		setSerializableId(id);
	}

	public void addAll(Collection<? extends T> items)
	{
		list.addAll(items);
	}

	public ArrayList<T> getList()
	{
		return list;
	}

	@Override
	public String createKey(String id)
	{
		return "CachedList_" + id;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean reloadFromCachedModel(ModelCache modelCache, CachedModel cachedModel)
	{
		list = ((CachedList<T>) cachedModel).list;
		return true;
	}

}
