package enumlist;

import collection.ArraysHelper;

import intrinsics.KotlinIntrinsics;

import collection.BaseList;

import java.io.Serializable;

final class EnumEntryList extends BaseList implements EnumEntries, Serializable {

    private final Enum[] entries;

    public EnumEntryList(Enum[] entries) {
        KotlinIntrinsics.checkParameterNotNull(entries, "entries");
        this.entries = entries;
    }

    @Override
    public final boolean contains(Object o) {
        if (!(o instanceof Enum)) {
            return false;
        }
        return containsElement((Enum) o);
    }

    @Override
    public int getSize() {
        return entries.length;
    }

    public boolean containsElement(Enum element) {
        KotlinIntrinsics.checkParameterNotNull(element, "element");
        return ArraysHelper.getOrNull(entries, element.ordinal()) == element;
    }

    @Override
    public Enum get(int index) {
        BaseList.companion.checkElementIndex(index, entries.length);
        return entries[index];
    }

    public int findIndex(Enum element) {
        KotlinIntrinsics.checkParameterNotNull(element, "element");
        int ordinal = element.ordinal();
        Enum found = ArraysHelper.getOrNull(entries, ordinal);
        if (found != element) {
            return -1;
        }
        return ordinal;
    }

    @Override
    public final int indexOf(Object o) {
        if (!(o instanceof Enum)) {
            return -1;
        }
        return findIndex((Enum) o);
    }

    public int indexOfElement(Enum element) {
        KotlinIntrinsics.checkParameterNotNull(element, "element");
        return indexOf(element);
    }

    @Override
    public final int lastIndexOf(Object o) {
        if (!(o instanceof Enum)) {
            return -1;
        }
        return indexOfElement((Enum) o);
    }
}
