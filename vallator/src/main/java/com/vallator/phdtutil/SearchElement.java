/*
 * Holds one row of a search filter: a field id, a comparison condition, an operand, an optional
 * NOT, an AND/OR link to the previous row, and up to four open and close brackets. The nested
 * enums map each choice to the text that is shown and saved, and Condition also records which
 * field types it may be applied to. A row is either built with defaults or parsed from a
 * comma-separated string, and each enum value is recovered by matching its toString text against a
 * token. Only setOperand tells an attached frame that something changed.
 */
package com.vallator.phdtutil;

import java.util.ResourceBundle;
import java.util.Scanner;

public class SearchElement
{
	public enum Condition
	{
		/**
		 * Conditions built with the one-argument constructor apply only to fields that validFor
		 * treats as int-like.
		 */
		LessThan						("<"),
		LessThanOrEqual					("<="),
		/**
		 * The flags are in constructor order (int, string, list, boolean), so equality and
		 * inequality are allowed on every field type.
		 */
		EqualTo							("=", true, true, true, true),
		NotEqualTo						("<>", true, true, true, true),
		GreaterThanOrEqual				(">="),
		GreaterThan						(">"),
		/**
		 * The text comes from the resource bundle, so the token that parsing must match is
		 * whatever the bundle holds; Like is allowed only on string-like fields.
		 */
		Like							(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("like"), false, true, false, false);

		private String m_desc;
		private boolean validForList;
		private boolean validForString;
		private boolean validForInt;
		private boolean validForBoolean;

		Condition(String desc)
		{
			m_desc = desc;
			validForString = false;
			validForList = false;
			validForInt = true;
			validForBoolean = false;
		}
		
		Condition(String desc, boolean forInt, boolean forString, boolean forList, boolean forBoolean)
		{
			m_desc = desc;
			validForString = forString;
			validForList = forList;
			validForInt = forInt;
			validForBoolean = forBoolean;
		}
		
		String getDesc() { return m_desc; }
		
		/**
		 * Any type code not named below falls through to the int flag; for example
		 * GreaterThan.validFor(5) is true, while Like.validFor(3) is true and Like.validFor(4) is
		 * false.
		 */
		public boolean validFor(int fieldType)
		{
			//	4 = list field, 7 = boolean field, 2/3/6 = string-like fields
			if (fieldType == 4)
			{
				return validForList;
			}
			if (fieldType == 7)
			{
				return validForBoolean;
			}
			if (fieldType == 2
					|| fieldType == 3
					|| fieldType == 6)
			{
				return validForString;
			}
			return validForInt;
		}

		/**
		 * Parsing in SearchElement(String) and output in SearchFilter both rely on this text, so
		 * changing a description changes which saved tokens are recognised.
		 */
		@Override
		public String toString()
		{
			return getDesc();
		}
	}

	public enum JoiningOperator
	{
		/**
		 * Both labels are read from the resource bundle when the enum is first used.
		 */
		AndJoining						(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("AND")),
		OrJoining						(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("OR"));

		private String m_desc;

		JoiningOperator(String desc)
		{
			m_desc = desc;
		}
		
		String getDesc() { return m_desc; }
		
		@Override
		public String toString()
		{
			return getDesc();
		}
	}

	public enum OpenBracketOperator
	{
		/**
		 * The empty text lets SearchFilter skip the bracket entirely, and lets a missing token in
		 * a parsed string map back to NoBracket.
		 */
		NoBracket						(""),
		OneBracket						("("),
		TwoBracket						("(("),
		ThreeBracket					("((("),
		FourBracket						("((((");

		private String m_desc;

		OpenBracketOperator(String desc)
		{
			m_desc = desc;
		}
		
		String getDesc() { return m_desc; }

		@Override
		public String toString()
		{
			return getDesc();
		}
	}
	
	public enum CloseBracketOperator
	{
		NoBracket						(""),
		OneBracket						(")"),
		TwoBracket						("))"),
		ThreeBracket					(")))"),
		FourBracket						("))))");

		private String m_desc;

		CloseBracketOperator(String desc)
		{
			m_desc = desc;
		}
		
		String getDesc() { return m_desc; }

		@Override
		public String toString()
		{
			return getDesc();
		}
	}
	
	int 						m_fieldId; 
	Condition					m_condition;
	JoiningOperator				m_joiningOperator;
	String						m_operand;
	boolean						m_not;
	OpenBracketOperator			m_openBrackets;
	CloseBracketOperator		m_closeBrackets;
	/**
	 * This is null until addPhChangeListener is called, and setOperand is the only method that
	 * uses it.
	 */
	PhDTInternalFrame			m_internalFrame;
	
	/**
	 * Starts as "field 1 = 1" joined with AND, with no NOT and no brackets.
	 */
	public SearchElement()
	{
		m_fieldId = 1;
		m_condition = Condition.EqualTo;
		m_operand = "1";
		m_joiningOperator = JoiningOperator.AndJoining;
		m_not = false;
		m_openBrackets = OpenBracketOperator.NoBracket;
		m_closeBrackets = CloseBracketOperator.NoBracket;
	}
	
	/**
	 * Tokens are read in this order: open bracket, NOT flag, joining text, field id, condition,
	 * operand, close bracket. For example, "((,false,X,12,>=,7," gives TwoBracket, no NOT,
	 * AndJoining because X matches nothing, field 12 and GreaterThanOrEqual; the trailing comma
	 * means no close bracket is read, so it stays NoBracket.
	 */
	public SearchElement(String criteriaString)
	{
		Scanner criteria = new Scanner(criteriaString).useDelimiter(",");
		
		String openbracket = "";
		String closebracket = "";
		String operator = "";
		String logicalop = "";

		// A leading comma means the open bracket is empty, so no token is read for it and
		// openbracket stays "".
		if (!criteriaString.startsWith(","))
		{
			openbracket = criteria.next();
		}
		// nextBoolean and nextInt throw if the token is not a boolean or an int, and nothing after
		// that point is set.
		m_not = criteria.nextBoolean();
		logicalop = criteria.next();
		m_fieldId = criteria.nextInt();
		operator = PhDTUtil.extractAfterTransmission(criteria.next());
		m_operand = PhDTUtil.extractAfterTransmission(criteria.next());
		if (!criteriaString.endsWith(","))
		{
			closebracket = criteria.next();
		}

		//	Match up the saved values with the enumeration values
		for (Condition cond : Condition.values())
		{
			if (cond.toString().equals(operator))
			{
				m_condition = cond;
				break;
			}
		}

		// Defaults to AND so that an empty or unknown joining token still gives a usable value.
		m_joiningOperator = JoiningOperator.AndJoining;
		for (JoiningOperator cond : JoiningOperator.values())
		{
			if (cond.toString().equals(logicalop))
			{
				m_joiningOperator = cond;
				break;
			}
		}

		for (OpenBracketOperator cond : OpenBracketOperator.values())
		{
			if (cond.toString().equals(openbracket))
			{
				m_openBrackets = cond;
				break;
			}
		}

		for (CloseBracketOperator cond : CloseBracketOperator.values())
		{
			if (cond.toString().equals(closebracket))
			{
				m_closeBrackets = cond;
				break;
			}
		}
	}
	
	/**
	 * Only one frame is kept; a later call replaces it.
	 */
	public void addPhChangeListener(PhDTInternalFrame frame)
	{
		m_internalFrame = frame;
	}
	
	public int getFieldId() {return m_fieldId;}
	
	public void setFieldId(int fieldId) { m_fieldId = fieldId;}
	
	public Condition getCondition() {return m_condition;}
	
	public void setCondition(Condition condition) {m_condition = condition;}

	public String getOperand() {return m_operand;}
	
	/**
	 * The frame is marked changed before the new value is stored; the other setters do not notify
	 * it.
	 */
	public void setOperand(String operand) 
	{
		if (m_internalFrame != null)
		{
			m_internalFrame.setChanged(true);
		}

		m_operand = operand;
	}
	
	public JoiningOperator getJoiningOperator() {return m_joiningOperator;}
	
	public void setJoiningOperator(JoiningOperator op) {m_joiningOperator = op;}

	public boolean getNot() {return m_not;}
	
	public void setNot(boolean not) {m_not = not;}

	public OpenBracketOperator getOpenBrackets() {return m_openBrackets;}
	
	public void setOpenBrackets(OpenBracketOperator brackets) {m_openBrackets = brackets;}

	public CloseBracketOperator getCloseBrackets() {return m_closeBrackets;}
	
	public void setCloseBrackets(CloseBracketOperator brackets) {m_closeBrackets = brackets;}

}
