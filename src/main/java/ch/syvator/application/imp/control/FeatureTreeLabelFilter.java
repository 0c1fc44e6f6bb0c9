/*
 * Hides tree entries whose label lacks the search text, matching case-insensitively, while keeping
 * any parent that has a matching descendant.
 */
package ch.syvator.application.imp.control;

import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class FeatureTreeLabelFilter extends ViewerFilter{

	protected String searchString;
	private FeatureTreeLabelProvider labelProvider;
	
	public FeatureTreeLabelFilter(){
		labelProvider = new FeatureTreeLabelProvider();
	}

	public void setSearchText(String s){
		// ensure that the value can be used for matching
		this.searchString = ".*" + Pattern.quote(s.toLowerCase()) + ".*";
	}

	private boolean isSelect(Object element){
		String label = labelProvider.getText(element).toLowerCase();
		if (label != null) {
			if (label.matches(searchString)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element){
		// Until setSearchText is first called, every element is shown.
		if (searchString == null || searchString.length() == 0) {
			return true;
		}
		StructuredViewer sviewer = (StructuredViewer) viewer;
		ITreeContentProvider provider =
			(ITreeContentProvider) sviewer.getContentProvider();
		// Recursing through the viewer's content provider keeps a category visible when any of its
		// features matches, even if its own label does not.
		Object[] children = provider.getChildren(element);
		// if any children match - show element
		if (children != null && children.length > 0) {
			for (Object child : children) {
				if (select(viewer, element, child)) {
					return true;
				}
			}
		}
		return isSelect(element);
	}
}
