/*
 * A Match tied to a CGARegion, whose element is the region's file and whose offset and length are
 * the region's own. Both static helpers scan every match recorded for that file and keep those
 * whose region is the very same object, compared by identity rather than equality. One returns
 * those matches and the other their count. Both require every match in the result to be a
 * FileMatch.
 */
package com.talmetra.lang.cga.search;

import com.esri.lang.cga.CGARegion;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;

public class FileMatch extends Match {
	
	private CGARegion cgaRegion;

	public FileMatch( CGARegion cgaRegion ) {
		super( cgaRegion.getIFile(), cgaRegion.getStart(), cgaRegion.getLength() );
		this.cgaRegion= cgaRegion;
	}

	/**
	 * @return the cgaRegion
	 */
	public CGARegion getCGARegion() {
		return cgaRegion;
	}

	public static Match[] getMatches( CGARegion region, AbstractTextSearchResult result ) {
		Collection<FileMatch> m= new ArrayList<FileMatch>();
		Match[] list= result.getMatches( region.getIFile() );
		for( int i = 0; i < list.length; i++ ) {
			FileMatch fm = (FileMatch)list[i];
			if( fm.getCGARegion() == region )
				m.add(fm);
		}
		return m.toArray( new FileMatch[m.size()] );
	}

	public static int getNumberOfMatches(CGARegion cgaRegion,
			AbstractTextSearchResult input) {
		int c= 0;
		Match[] list= input.getMatches( cgaRegion.getIFile() );
		for( int i = 0; i < list.length; i++ ) {
			FileMatch fm = (FileMatch)list[i];
			if( fm.getCGARegion() == cgaRegion ) {
				c++;
			}
		}
		return c;
	}

}
