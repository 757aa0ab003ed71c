/**
 * Keeps items in an exactly sized Object array that is reallocated and copied on every add,
 * removal and set past the end, so size always equals the array length and lookups compare by
 * identity.
 */
public final class ObjectList
{
	// A dynamic list of Objects
    public Object[] elements = null;

    public ObjectList()
    {
        elements = new Object[0];
    }

    public final void add(Object element)
    {
        // Each add copies every item into a new array one longer, so three items become a
        // four-slot copy.
        grow(elements.length + 1);
        elements[elements.length - 1] = element;
    }

    public final Object get(int index)
    {
        return elements[index];
    }

    /**
     * Setting index 5 on a size-2 list grows it to size 6 with slots 2 to 4 null.
     */
    public final void set(int index, Object element)
    {
        // Ensure that the array is big enough for this index
        if (index >= elements.length)
            grow(index+1);

        // Then set it
        elements[index] = element;
    }

    public final void removeAt(int index)
    {
        for (int i = index; i < elements.length-1; i++)
        {
            elements[i] = elements[i+1];
        }
        // On an empty list this index is -1 and throws.
        elements[elements.length-1] = null;
        shrink(elements.length-1);
    }

    public final void remove(Object element)
    {
        int index;

        // Only the first identical object is removed, and an absent one changes nothing.
        if ((index = indexOf(element)) != -1)
        {
            for (int i = index; i < elements.length-1; i++)
            {
                elements[i] = elements[i+1];
            }
            elements[elements.length-1] = null;
            shrink(elements.length-1);
        }
    }


    public final void clear()
    {
        for (int i = 0; i < elements.length; i++)
            elements[i] = null;
        
        elements = new Object[0];
    }

    // Internal grow/shrink functions for arrays
    private void grow(int newLength)
    {
        Object[] old = elements;
        elements = new Object[newLength];
        System.arraycopy(old, 0, elements, 0, old.length);
    }

    private void shrink(int newLength)
    {
        Object[] old = elements;
        elements = new Object[newLength];
        // Copies the first newLength items, dropping the last.
        System.arraycopy(old, 0, elements, 0, elements.length);
    }

    public final int indexOf(Object element)
    {
        for (int i = 0; i < elements.length; i++)
            if (element == elements[i])
                return i;

        return -1;
    }

    public final int size()
    {
        return elements.length;
    }
}
