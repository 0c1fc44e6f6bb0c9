package ch.syvator.application.imp.view.converter;

import org.eclipse.core.databinding.conversion.Converter;

/**
 * Shows a multi-line text, such as an address, on one line: line breaks become ", ".
 */
public class NewlineToCommaConverter extends Converter {
	
	public NewlineToCommaConverter(){
		super(String.class, String.class);
	}
	
	@Override
	public Object convert(Object fromObject){
		return (fromObject == null) ? "" : ((String) fromObject).trim().replaceAll("\\s*\\R\\s*", ", ");
	}
}
