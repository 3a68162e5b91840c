/*
 * Builds an internal window for administering rules: a top form with a combo of the current user's
 * rules plus name, description, public and active fields, a centre with If and Then criteria
 * panels, and Save and Delete buttons at the bottom. The constructor builds the centre, then the
 * bottom, then the top. initTop loads rules from the server and registers the combo listener only
 * after the form fields exist, and the Delete button must already exist for actionPerformed.
 * Choosing a combo entry routes through actionPerformed to initCenter, which rebuilds both
 * criteria panels. m_ruleList is the id-keyed store behind the combo, and SaveRuleAction reads the
 * form back through the getters here.
 */
package com.vallator.phdtclient;

import com.vallator.phdtutil.CriteriaLayoutPanel;
import com.vallator.phdtutil.FieldObject;
import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTInternalFrame;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.PhTrace;
import com.vallator.phdtutil.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;

import javax.help.CSH;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

/**
 * Rulesview.java
 *	Designed to allow administration of rules.
 *	<P> Specifications<BR>
 *					Top panel contains a combo with existing rules in it, and a series of fields for a new name,
 *					description, public and active, allowing a new rule to be created or altered.<BR>
 *					Once a rule is selected, screen goes out and gets its criteria from Server.<BR>
 *					Central panel shows list of If criteria and list of Then criteria.<BR>
 */
public class RulesView extends PhDTInternalFrame implements ActionListener
{
	static final int xOffset = 30, yOffset = 30;

	PhDTFrame m_main;
	ActionListener m_al;
	JComboBox m_ruleCombo;
	JButton m_saveButton, m_deleteButton;
	/**
	 * Rules keyed by server id, filled by initTop and addRule; a put with an existing id replaces
	 * that rule, so an updated rule is not listed twice.
	 */
	HashMap<Integer, RuleIdObject> m_ruleList;
	
	JTextField m_ruleName;
	JTextField m_description;
	JCheckBox m_public;
	JCheckBox m_active;

	ArrayList<FieldObject> m_fieldList;

	JPanel m_midPanel;
	IfThenPanel m_ifPanel, m_thenPanel;
	
	/**
	 * Components of the centre panel disabled when Active is unticked, kept so that ticking it
	 * again re-enables just those; null until the first untick.
	 */
	Set<JComponent> m_disabledSet = null;
	

  // ------------------------------------------------------------------

	public RulesView(PhDTFrame main)
	{
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Rules"), true, true, true, true);
		m_main = main;
		setLayout(new BorderLayout());
		setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/Rule.gif", "Rules view"));
		setName("RULES_VIEW");

		m_ruleList = new HashMap<>();

		initCenter(-1);
		initBottom();
		initTop();
		
		CSH.setHelpIDString(this, ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Rules"));
		// Marks the freshly built view as holding no unsaved edits.
		m_changes = false;
	}

	/**
	 * Returns the logical If criteria
	 * @return The logical If criteria
	 */
	public CriteriaLayoutPanel getIfCriteria()
	{
		return m_ifPanel.getCriteriaLayout();
	}

	/**
	 * Returns the logical Then criteria
	 * @return The logical Then criteria
	 */
	public CriteriaLayoutPanel getThenCriteria()
	{
		return m_thenPanel.getCriteriaLayout();
	}

	/**
	 * Save as the Save button does, as the close prompts ask.
	 */
	public boolean saveChanges()
	{
		// Runs SaveRuleAction through the button, so a blank name produces the same warning as a
		// manual click; the true result does not depend on what the action did.
		m_saveButton.doClick();
		return true;
	}

	public PhDTFrame getFrame()
	{
		return m_main;
	}

	/**
	 * Adds a new rule to the list in the view
	 * @param newObj The new rule
	 */
	public void addRule(RuleIdObject newObj)
	{
		// Rebuilds the combo from scratch with the New rule placeholder at index 0, so
		// getSelectedRule and actionPerformed can tell it apart from real rules by its String
		// type.
		m_ruleCombo.removeAllItems();
		m_ruleCombo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_rule"));

		m_ruleList.put(newObj.getId(), newObj);

		// Entries come out in HashMap order, not in id or insertion order.
		for (RuleIdObject obj : m_ruleList.values())
			m_ruleCombo.addItem(obj);
	}

	/**
	 * Creates the top panel of the screen (contains name and description fields
	 * for new/existing rule)
	 */
	protected void initTop()
	{
		// The placeholder is added before any listener exists, so selecting it here fires no
		// event.
		m_ruleCombo = new JComboBox<>();
		m_ruleCombo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_rule"));

		JPanel topPanel = new JPanel();

		SpringLayout layout = new SpringLayout();
		topPanel.setLayout(layout);

		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select")));
		topPanel.add(m_ruleCombo);

		try
		{
			// Requests the current user's rules; lines before the START marker are skipped, then
			// each line up to END describes one rule.
			long txId = m_main.sendToServer("LIST,RULES," + m_main.getCurrentUser().getId());

			String in = m_main.readFromServer(txId);

			while (!in.startsWith("START"))
				in = m_main.readFromServer(txId);

			in = m_main.readFromServer(txId);
			while (!in.startsWith("END"))
			{
				// Each line is comma separated as id, name, description, an ignored integer,
				// public, active; for example 7,Name,Desc,0,true,false gives rule 7, public and
				// inactive, after the name and description are passed through
				// extractAfterTransmission.
				Scanner inScanner = new Scanner(in).useDelimiter(",");
				int id = inScanner.nextInt();
				String name = PhDTUtil.extractAfterTransmission(inScanner.next());
				String desc = PhDTUtil.extractAfterTransmission(inScanner.next());
				inScanner.nextInt();	// Skip unused field
				boolean ispublic = inScanner.nextBoolean();
				boolean active = inScanner.nextBoolean();
				RuleIdObject obj = new RuleIdObject(id, name, desc, ispublic, active);
				m_ruleList.put(id, obj);
				m_ruleCombo.addItem(obj);

				in = m_main.readFromServer(txId);
			}
		}
		catch (IOException ioe)
		{
		}

		// Both text fields and both check boxes report to this view, which is how edits reach the
		// change tracking and the Active handling in actionPerformed.
		m_ruleName = new JTextField();
		m_ruleName.getDocument().addDocumentListener(this);
		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name")));
		topPanel.add(m_ruleName);
		m_description = new JTextField();
		m_description.getDocument().addDocumentListener(this);
		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Description")));
		topPanel.add(m_description);
		m_public = new JCheckBox();
		m_public.addActionListener(this);
		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Public")));
		topPanel.add(m_public);
		m_active = new JCheckBox();
		m_active.addActionListener(this);
		topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Active")));
		topPanel.add(m_active);
		m_active.setSelected(true);

		// Five label and component pairs (Select, Name, Description, Public, Active) fill a 5 by 2
		// grid; adding a field means changing the row count.
		SpringUtilities.makeCompactGrid(topPanel, 5, 2, 6, 6, 6, 6, false);

		add(topPanel, BorderLayout.NORTH);

		// Registered last so that loading rules into the combo and setting up the fields cannot
		// trigger actionPerformed before every field exists.
		m_ruleCombo.addActionListener(this);
	}

	/**
	 * Returns rule object of rule selected in the combo
	 * @return The rule object
	 */
	public RuleIdObject getSelectedRule()
	{
		// Returns null while the New rule placeholder is selected, which SaveRuleAction treats as
		// a create rather than an update.
		if (m_ruleCombo.getSelectedItem() instanceof RuleIdObject)
			return (RuleIdObject)m_ruleCombo.getSelectedItem();
		else
			return null;
	}

	public String getRuleName()
	{
		return m_ruleName.getText();
	}
	public String getDescription()
	{
		return m_description.getText();
	}
	public boolean isPublic()
	{
		return m_public.isSelected();
	}
	public boolean isActive()
	{
		return m_active.isSelected();
	}

	protected void initBottom()
	{
		JPanel bottomPanel = new JPanel();

		m_saveButton = new JButton(new SaveRuleAction(this));
		m_deleteButton = new JButton(new DeleteRuleAction(this));
		// Stays disabled until actionPerformed sees an existing rule chosen, since the placeholder
		// has nothing to delete.
		m_deleteButton.setEnabled(false);

		bottomPanel.add(m_saveButton);
		bottomPanel.add(m_deleteButton);

		add(bottomPanel, BorderLayout.SOUTH);
	}

	protected void updateCenter()
	{
	}

	/**
	 * A negative ruleid builds empty If and Then panels with one blank criterion each; otherwise
	 * the criteria of that rule are fetched from the server.
	 */
	protected void initCenter(int ruleid)
	{
		m_al = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateCenter();
			}
		};

		// The scroll pane is added only on the first call; later calls clear and reuse the same
		// panel so the centre is not added twice.
		if (m_midPanel == null)
		{
			m_midPanel = new JPanel();

			SpringLayout midLayout = new SpringLayout();

			m_midPanel.setLayout(midLayout);

			add(new JScrollPane(m_midPanel), BorderLayout.CENTER);
		}
		else
		{
			m_midPanel.removeAll();
		}

		m_ifPanel = new IfThenPanel(this, m_midPanel, new CriteriaLayoutPanel(m_main));

		m_ifPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("If")));
		m_thenPanel = new IfThenPanel(this, m_midPanel, new CriteriaLayoutPanel(m_main));
		m_thenPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Then")));
		RuleIdObject initObj = null;

		if (ruleid < 0)
		{
			m_ifPanel.getCriteriaLayout().addCriteria();
			m_thenPanel.getCriteriaLayout().addCriteria();
		}
		else
		{
			initObj = m_ruleList.get(ruleid);

			try
			{
				long txId = m_main.sendToServer("GET,RULE," + ruleid);

				String in = m_main.readFromServer(txId);

				// When the reply opens with START, that line and the one after it are consumed,
				// leaving the first content line in hand.
				if (in.startsWith("START"))
				{
					in = m_main.readFromServer(txId);
					in = m_main.readFromServer(txId);
				}

				// IF and THEN marker lines switch which panel later lines go to; lines seen before
				// any marker go to Then. For START, x, IF, a, THEN, b, END, criterion a lands in
				// If and b in Then.
				boolean expectingIf = false;

				while (!in.startsWith("END"))
				{
					if (in.startsWith("IF"))
						expectingIf = true;
					else if (in.startsWith("THEN"))
						expectingIf = false;
					else
					{
						if (expectingIf)
							m_ifPanel.getCriteriaLayout().addCriteria(in);
						else
							m_thenPanel.getCriteriaLayout().addCriteria(in);
					}

					if (!in.startsWith("END"))
						in = m_main.readFromServer(txId);
				}
			}
			catch (Exception e)
			{
				PhTrace.trace(e);
			}
		}

		// Each criteria panel lays out its rows before being placed in the two-row grid below.
		m_ifPanel.getCriteriaLayout().doCriteriaLayout();
		m_thenPanel.getCriteriaLayout().doCriteriaLayout();

		m_midPanel.add(m_ifPanel);
		m_midPanel.add(m_thenPanel);

		SpringUtilities.makeCompactGrid(m_midPanel, 2, 1, 6, 6, 6, 6, false, false);
		// Needed because the centre is rebuilt while the window may already be showing.
		revalidate();
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);

		// Unticking Active disables the centre's children and remembers which were disabled;
		// ticking it restores that set.
		if (e.getSource() instanceof JCheckBox && e.getSource() == m_active)
		{
			JCheckBox box = (JCheckBox)e.getSource();
			
			if (box.isSelected())
				setEnabledForChildrenTrue(m_disabledSet);
			else
				m_disabledSet = setEnabledForChildrenFalse(m_midPanel);
				
		}

		if (e.getSource() instanceof JComboBox)
		{
			JComboBox box = (JComboBox)e.getSource();

			// Loads the chosen rule's criteria first, then copies its stored fields into the form.
			if (box.getSelectedItem() instanceof RuleIdObject)
			{
				RuleIdObject obj = (RuleIdObject)box.getSelectedItem();
				initCenter(obj.getId());
				m_ruleName.setText(obj.getRuleName());
				m_description.setText(obj.getDescription());
				m_public.setSelected(obj.getPublic());
				m_active.setSelected(obj.isActive());
				// Cleared after the setText and setSelected calls so that filling the form does
				// not count as an edit.
				m_changes = false;

				m_deleteButton.setEnabled(true);
			}

			// The placeholder string means a new rule: blank criteria and fields, Active ticked by
			// default.
			if (box.getSelectedItem() instanceof String)
			{
				initCenter(-1);
				m_ruleName.setText("");
				m_description.setText("");
				m_public.setSelected(false);
				m_active.setSelected(true);
				m_changes = false;

				m_deleteButton.setEnabled(false);
			}
		}
	}
}
