package android.support.mdroid.cache;

import java.io.Serializable;

/**
 * 可存入 ModelCache 的数据模型，以 createKey(id) 为缓存键
 */
public abstract class CachedModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 保存时使用的 id */
	private String serializableId;

	/**
	 * 由 id 生成缓存键
	 */
	public abstract String createKey(String id);

	/**
	 * 从缓存读出的对象复制数据到本对象
	 */
	public abstract boolean reloadFromCachedModel(ModelCache modelCache, CachedModel cachedModel);

	public void setSerializableId(String id)
	{
		serializableId = id;
	}

	/**
	 * 读取 id 对应的缓存：以 clazz 的无参构造创建对象并从缓存对象载入数据；没有缓存时返回 null
	 */
	public static <T extends CachedModel> T find(ModelCache modelCache, String id, Class<T> clazz)
	{
		try
		{
			T model = clazz.newInstance();
			CachedModel cached = modelCache.get(model.createKey(id));
			if (cached == null)
			{
				return null;
			}
			model.setSerializableId(id);
			model.reloadFromCachedModel(modelCache, cached);
			return model;
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * 以 createKey(id) 为键存入缓存，成功返回 true
	 */
	public boolean save(ModelCache modelCache)
	{
		return modelCache.put(createKey(serializableId), this);
	}

}
