/*
 * Extends the view-holder adapter with a section index for fast scrolling. Each item gets a
 * section name from sectionNameOf, and the list is indexed into section names, the section of each
 * position and the first position of each section. setItems groups items by distinct name wherever
 * they occur, while setSortedItems starts a new section at each change of name. Both rebuild the
 * index before the list is swapped, so the notify inside setItems already sees it. bindView tells
 * the subclass whether a row opens its section, and updateSectionHeader rebinds a header only when
 * the section differs from the last one bound.
 */
package tk.beldavio.android.deprecatedutils.views.adapters;

import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class SectionAdapter<E, VIEWHOLDER> extends ViewHolderAdapter<E, VIEWHOLDER> implements
    SectionIndexer {

    /**
     * Section names in index order; starts empty so getSections returns an empty array before any
     * items are set.
     */
    private CharSequence[] sections = new String[0];
    /**
     * First list position of each section, indexed by section number.
     */
    private Integer[] sectionPositions;

    /**
     * Section number of each list position; its size equals the number of indexed items.
     */
    private List<Integer> positionToSection;

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory
        .getLogger("tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter");
    /**
     * When true, bindView always reports no section start and the constructor skips building the
     * empty index, so the index fields stay null until items are set.
     */
    private boolean sectionsDisabled = false;

    /**
     * Indexing an empty list gives the lookups non-null, empty structures from the start.
     */
    public SectionAdapter(int layoutId) {
        super(layoutId);
        indexSections(new LinkedList<E>());
    }

    public SectionAdapter(int layoutId, boolean sectionsDisabled) {
        super(layoutId);
        this.sectionsDisabled = sectionsDisabled;
        if (!sectionsDisabled) {
            indexSections(new LinkedList<E>());
        }
    }

    public SectionAdapter(int... layoutIds) {
        super(layoutIds);
        indexSections(new LinkedList<E>());
    }

    /**
     * Starts a new section each time the name differs from the previous item's, so the list should
     * already be grouped by section. For names A, A, B, A the sections are A, B, A, positions map
     * to 0, 0, 1, 2 and section starts are 0, 2, 3; the same name can appear as more than one
     * section.
     */
    private void indexConsecutiveSections(List<E> members) {
        if (members == null) {
            members = new ArrayList<E>();
        }

        positionToSection = new ArrayList<Integer>(members.size());

        List<CharSequence> sections = new LinkedList<CharSequence>();

        CharSequence lastName = null;

        for (E m : members) {
            CharSequence name = sectionNameOf(m);
            if (lastName == null || !name.equals(lastName)) {
                sections.add(name);
                lastName = name;
            }
            positionToSection.add(sections.size() - 1);
        }

        sectionPositions = new Integer[sections.size()];

        for (int i = 0; i < sections.size(); i++) {
            // indexOf finds the first position carrying section i, which is that section's start;
            // every section has at least one position, so no entry is -1.
            sectionPositions[i] = positionToSection.indexOf(Integer.valueOf(i));
        }

        this.sections = sections.toArray(new CharSequence[sections.size()]);
    }
    
    

    /**
     * Uses the members list to compute an array of linked positions to the list of sections.
     * 
     * @param members
     */
    private void indexSections(List<E> members) {
        if (members == null) {
            members = new ArrayList<E>();
        }

        positionToSection = new ArrayList<Integer>(members.size());

        List<CharSequence> sections = new LinkedList<CharSequence>();
        Set<CharSequence> names = new HashSet<CharSequence>();

        // Index all sections
        for (E m : members) {
            // Collects distinct names in order of first appearance; the set makes the membership
            // check cheap while the list keeps the order.
            CharSequence name = sectionNameOf(m);
            if (!names.contains(name)) {
                names.add(name);
                sections.add(name);
            }
        }

        // apply section to position map
        for (E m : members) {
            CharSequence name = sectionNameOf(m);
            // Each position maps to the index of its name in the section list. For names A, B, A
            // this gives sections A, B, position map 0, 1, 0 and starts 0, 1, so items with the
            // same name share one section even when not adjacent.
            positionToSection.add(sections.indexOf(name));
        }

        sectionPositions = new Integer[sections.size()];

        for (int i = 0; i < sections.size(); i++) {
            sectionPositions[i] = positionToSection.indexOf(Integer.valueOf(i));
        }

        this.sections = sections.toArray(new CharSequence[sections.size()]);
    }

    @Override
    public void setItems(List<E> items) {
        // The index is rebuilt before the list is swapped in, because super.setItems notifies
        // observers and rows bound in response must find matching sections.
        indexSections(items);
        super.setItems(items);
    }
    
    /**
     * For lists already grouped by section name; uses the per-run index instead of the
     * distinct-name one.
     */
    public void setSortedItems(List<E> items) {
        indexConsecutiveSections(items);
        super.setItems(items);
    }

    @Override
    public int getPositionForSection(int section) {
        // Section numbers outside the index map to position 0.
        return sectionPositions.length > section && section >= 0 ? sectionPositions[section] : 0;
    }

    protected abstract CharSequence sectionNameOf(E member);

    @Override
    public int getSectionForPosition(int position) {
        // Positions at or past the end map to section 0.
        return positionToSection.size() > position ? positionToSection.get(position) : 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }
    
    public int sectionIndexOf(int position) {
        // Unlike getSectionForPosition, reports an unindexed position as -1 so bindView can tell
        // it apart from section 0.
        return positionToSection.size() > position ? positionToSection.get(position) : -1;
    }

    /**
     * Called for every row; isSectionStart is true only for the first position of its section and
     * is always false when sections are disabled.
     */
    public abstract void bindViewWithSection(E item, int position, VIEWHOLDER viewHolder, boolean isSectionStart);

    //
    //Section binding to  headers
    //
    
    private int lastSectionPosition = -1;

    /**
     * Clearing the remembered section makes the next updateSectionHeader call bind again, since
     * the data behind the header may have changed.
     */
    @Override
    public void notifyDataSetChanged() {
        resetLastSection();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        resetLastSection();
        super.notifyDataSetInvalidated();
    }

    /**
     * This  method should always be called when data is bound a header. If the section position is different from the
     * last section position, the sectionheader will be bound with the given positions.
     * 
     * @param sectionHeader
     * @param sectionPosition
     * @param position
     */
    public final void updateSectionHeader(View sectionHeader, int sectionPosition, int position) {
        // Repeated calls for the same section skip the rebind. For calls with sections 0, 0, 1, 1
        // only the first and third bind.
        if (lastSectionPosition == sectionPosition) {
            return;
        }
        lastSectionPosition = sectionPosition;
        bindSectionHeader(sectionHeader, sectionPosition, position);
    }

    /**
     * Binds a sectionheader. The parameter indicate the position in the section. The position can be used as flag
     * when more than 1 header view type is used.
     * 
     * @param view
     * @param sectionPosition
     * @param position
     */
    public void bindSectionHeader(View view, int sectionPosition, int position) {
        // With no sections the header is hidden; otherwise the view must be a TextView and
        // sectionPosition a valid section index.
        if (getSections() == null || getSections().length == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            ((TextView) view).setText(getSections()[sectionPosition].toString());
        }
    }
    
    public void resetLastSection() {
        lastSectionPosition = -1;
    }
    
    @Override
    public final void bindView(E item, int position, VIEWHOLDER viewHolder) {
        boolean sectionStart = false;
        if (!sectionsDisabled) {
            // For the position map 0, 0, 1, position 2 is in section 1, whose start is 2, so that
            // row is a section start; position 1 is not.
            int sectionIndex = sectionIndexOf(position);
            if (sectionIndex != -1) {
                sectionStart = getPositionForSection(sectionIndex) == position;
            } else {
                logger.error("Position {} has no section. Sectioncount: {}", position, sections != null ? sections.length : 0);
            }
            bindViewWithSection(item, position, viewHolder, sectionStart);
        } else {
            bindViewWithSection(item, position, viewHolder, false);
        }
    }
    

}
