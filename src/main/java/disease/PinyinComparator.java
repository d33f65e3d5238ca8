package disease;

import java.util.Comparator;

/**
 * Orders the index by letter, with "#" after "Z"; within a letter by the names' pinyin initials,
 * then by the names themselves.
 */
public class PinyinComparator implements Comparator<DiseaseItem> {

    @Override
    public int compare(DiseaseItem o1, DiseaseItem o2) {
        boolean other1 = "#".equals(o1.getSortLetters());
        boolean other2 = "#".equals(o2.getSortLetters());
        if (other1 != other2) {
            return other1 ? 1 : -1;
        }
        int c = o1.getSortLetters().compareTo(o2.getSortLetters());
        if (c != 0) {
            return c;
        }
        DiseaseManager manager = DiseaseManager.getInstance();
        c = manager.getPinyin(o1.getName()).compareToIgnoreCase(manager.getPinyin(o2.getName()));
        return c != 0 ? c : o1.getName().compareTo(o2.getName());
    }
}
