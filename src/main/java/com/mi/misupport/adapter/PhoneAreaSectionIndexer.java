/*
 * Maps a list of country phone entries onto a fixed 27-entry index of A to Z plus '#' for a
 * SectionIndexer-driven list. setDataList supplies the list and empties both caches.
 * getPositionForSection and getSectionForPosition work from the first letter that
 * CommonUtils.getFirstLetterByName derives from an entry's countryName, and each remembers its
 * result per argument. getSectionForPosition reads the array built by getSections, so getSections
 * must have run first.
 */
package com.mi.misupport.adapter;

import android.widget.SectionIndexer;

import com.mi.misupport.utils.CommonUtils;
import com.mi.misupport.utils.PhoneNumUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneAreaSectionIndexer implements SectionIndexer {
    // 与索引sections对应:"ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    private String ALPHABET_STAR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

    private String[] sections;
    private List<PhoneNumUtils.CountryPhoneNumData> mDataList;

    /**
     * Both caches are keyed by the argument and hold results for the current mDataList only.
     */
    private Map<Integer, Integer> mSectionForPosition = new HashMap<>();
    private Map<Integer, Integer> mPositionForSection = new HashMap<>();

    /**
     * Clearing is required because cached answers belong to the previous list and would otherwise
     * be returned unchanged for the new one.
     */
    public void setDataList(final List<PhoneNumUtils.CountryPhoneNumData> datas) {
        mDataList = datas;
        mSectionForPosition.clear();
        mPositionForSection.clear();
    }

    @Override
    public Object[] getSections() {
        if (sections == null || sections.length == 0) {
            sections = new String[ALPHABET_STAR.length()];
            for (int i = 0; i < ALPHABET_STAR.length(); i++) {
                sections[i] = String.valueOf(ALPHABET_STAR.charAt(i));
            }
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // A cache hit skips the list entirely; every miss ends by storing its result, including
        // the 0 fallbacks.
        if (mPositionForSection.containsKey(sectionIndex)) {
            return mPositionForSection.get(sectionIndex);
        }

        int position = 0;

        if (mDataList == null || sectionIndex <= 0 || mDataList.size() == 0) {
            mPositionForSection.put(sectionIndex, position);
            return position;
        }

        // Walks from the requested letter back toward 'B' and returns the first entry matching
        // each letter in turn, so an empty section jumps to the nearest earlier letter that has
        // entries. Example: for index 2 ('C'), with no C names and the first B name at position 5,
        // it scans for 'C', finds nothing, then scans for 'B' and returns 5, which is cached under
        // 2.
        for (int i = sectionIndex; i > 0; i--) {
            for (int j = 0; j < mDataList.size(); j++) {
                PhoneNumUtils.CountryPhoneNumData countryData = mDataList.get(j);
                // A null entry reached before any match ends the search with 0.
                if (countryData == null) {
                    position = 0;
                    mPositionForSection.put(sectionIndex, position);
                    return position;
                }

                // |获取countryName的首个字符|
                String countryName = countryData.countryName;
                char firstSortKey = CommonUtils.getFirstLetterByName(countryName);

                if (i == 0) {
                    // | 索引定位 '#'field 字符的不一定在这里完成|
                    for (int k = 0; k < 9; k++) {
                        if (CommonUtils.match(String.valueOf(firstSortKey), String.valueOf(k))) {
                            position = j; // |数字定位,取第一个数字的position即可|
                            mPositionForSection.put(sectionIndex, position);
                            return position;
                        }
                    }
                } else {
                    if (CommonUtils.match(String.valueOf(firstSortKey), String.valueOf(ALPHABET_STAR.charAt(i)))) {
                        position = j;
                        mPositionForSection.put(sectionIndex, position);
                        return position;
                    }
                }
            }
        }

        // Reached when no letter from the requested one down to index 1 matches, so the top of the
        // list is used.
        position = 0;
        mPositionForSection.put(sectionIndex, position);
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (mSectionForPosition.containsKey(position)) {
            return mSectionForPosition.get(position);
        }

        if (mDataList == null || position <= 0 || mDataList.size() == 0) {
            mSectionForPosition.put(position, 0);
            return 0;
        }

        // Positions past the end map to the last section, '#', at sections.length - 1, which is
        // 26.
        if (position > mDataList.size() - 1) {
            int index = sections.length - 1;
            mSectionForPosition.put(position, index);
            return index;
        }

        PhoneNumUtils.CountryPhoneNumData countryData = mDataList.get(position);
        if (countryData == null) {
            mSectionForPosition.put(position, 0);
            return 0;
        }

        // |获取countryName的首个字符|
        String countryName = countryData.countryName;
        char firstSortKey = CommonUtils.getFirstLetterByName(countryName);
        // A returns 0, ..., Z returns 25, # returns 26
        int index = ALPHABET_STAR.indexOf(firstSortKey);
        mSectionForPosition.put(position, index);
        return index;
    }

}
