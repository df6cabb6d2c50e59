// Stand-in for luizgrp SectionedRecyclerViewAdapter's StatelessSection (not served).
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters parameters) {
        super(parameters);
    }
}
