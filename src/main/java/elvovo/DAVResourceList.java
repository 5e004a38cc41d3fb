/*
 * Converts between an inherited list of bq items and the DAVResource objects callers see: b wraps
 * a bq in a new DAVResource, and a gets a bq back through the resource's a(). Bulk inserts clone
 * each incoming resource, and clone builds a new list from cloned items.
 */
package elvovo;

import XcoreXipworkssslX90X5522.bq;
import XcoreXipworkssslX90X5522.m;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DAVResourceList extends m<DAVResource, bq> implements Cloneable
{

	DAVResourceList(List list, boolean flag)
	{
		super(list, flag);
	}

	protected DAVResource b(bq item)
	{
		return new DAVResource(item);
	}

	protected bq a(DAVResource resource)
	{
		return resource.a();
	}

	public DAVResource item(int index)
	{
		return (DAVResource)get(index);
	}

	@Override
	public boolean addAll(Collection<? extends DAVResource> collection)
	{
		return addAll(size(), collection);
	}

	public boolean addAll(int i, Collection<? extends DAVResource> collection)
	{
		// The check comes before any insert, so a set flag rejects the whole call and leaves the
		// list unchanged.
		if(b)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator iterator = collection.iterator();
		// This is read before the loop, so the method returns true for any non-empty collection
		// and false for an empty one.
		boolean flag = iterator.hasNext();
		while(iterator.hasNext()) 
		{
			DAVResource resource = (DAVResource)iterator.next();
			try
			{
				// If cloning throws, the original resource is inserted instead.
				resource = (DAVResource)resource.clone();
			}
			catch(CloneNotSupportedException cloneNotSupportedException)
			{
			}
			// Incrementing i keeps the collection's order: inserting A, B at index 2 puts A at 2
			// and B at 3.
			add(i++, resource);
		}
		return flag;
	}

	public int size()
	{
		return super.size();
	}

	public Object clone()
			throws CloneNotSupportedException
	{
		Vector vector = new Vector();
		for(int i = 0; i < size(); i++)
			vector.add(a((DAVResource) get(i)).clone());

		// The new list gets the same flag b as this one.
		return new DAVResourceList(vector, b);
	}

}
