/*
 * Builds an internal window for editing and running a search, with a scrollable
 * CriteriaLayoutPanel of rows in the centre and More, Fewer and Search buttons along the bottom.
 * On construction it loads the current user's last filter from the server if there is one, and
 * otherwise starts with a single blank row. Adding or removing rows keeps the buttons in step with
 * the row count: Fewer is enabled only above one row, and More is disabled from seven rows on.
 * initBottom runs before initCenter because loading or adding rows enables and disables buttons
 * that initBottom creates.
 */
package com.vallator.phdtutil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SearchFrame extends PhDTInternalFrame
{
	SummaryView							m_summary;
	protected PhDTFrame					m_main;
	protected JButton					m_searchButton;
	protected JButton					m_moreCriteriaButton;
	protected JButton					m_fewerCriteriaButton;
	CriteriaLayoutPanel					m_criteriaPanel;
	PhDTInternalFrame 					m_internalFrame;
	
	public SearchFrame(SummaryView summary, PhDTFrame main)
	{
		super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Search"), true, true, true, true);
		
		m_summary = summary;
		m_main = main;

		setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/Search.gif", "Search view"));
		setName("SEARCH_VIEW");

		setLayout(new BorderLayout());
		// -1 means there is no saved filter, and initCenter then adds one blank row.
		int filterid = -1;
		if (m_main.getCurrentUser().getLastFilterId() >= 0)
		{
			filterid = m_main.getCurrentUser().getLastFilterId();
		}
		initBottom();
		initCenter(filterid);
		initTop();		
	}

	/**
	 * Builds only the frame shell; the buttons and m_criteriaPanel stay null until initBottom and
	 * initCenter are called.
	 */
	public SearchFrame(String title)
	{
		super(title, true, true, true, true);
	}
	
	/**
	 * This is an empty hook, run last by the main constructor.
	 */
	protected void initTop()
	{
	}
	
	protected void initBottom()
	{
		JPanel bottomPanel = new JPanel();
		m_searchButton = new JButton(new SearchAction(this));
		m_moreCriteriaButton = new JButton(new MoreAction(this));
		m_fewerCriteriaButton = new JButton(new FewerAction(this));
		// Starts disabled because the window begins with at most the single row that initCenter
		// adds.
		m_fewerCriteriaButton.setEnabled(false);
		bottomPanel.add(m_moreCriteriaButton);
		bottomPanel.add(m_fewerCriteriaButton);
		bottomPanel.add(m_searchButton);
		this.add(bottomPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * The frame is passed on only if the panel already exists; initCenter does not pass it to a
	 * panel it creates later.
	 */
	public void addPhChangeListener(PhDTInternalFrame frame)
	{
		m_internalFrame = frame;
		
		if (m_criteriaPanel != null)
		{
			m_criteriaPanel.addPhChangeListener(m_internalFrame);
		}
	}
	
	/**
	 * On later calls the existing panel is reset and reused, and firstTime stops a second scroll
	 * pane from being added.
	 */
	protected void initCenter(int filterid)
	{
		boolean firstTime = false;
		
		if (m_criteriaPanel == null)
		{
			m_criteriaPanel = new CriteriaLayoutPanel(m_main);
			firstTime = true;
		}
		else
		{
			m_criteriaPanel.initCriteria();
		}
		
		if (filterid >= 0)
		{
			populateCriteria(filterid);
		}
		else
		{
			addCriteria();
		}
		
		if (firstTime)
		{
			this.add(new JScrollPane(m_criteriaPanel), BorderLayout.CENTER);
		}
	
	}

	public void updateSummary()
	{
		m_summary.searchUpdated(this);
	}
	
	public SearchFilter getFilter()
	{
		return m_criteriaPanel.getFilter();
	}
	
	public void fewerCriteria()
	{
		invalidate();
		
		m_criteriaPanel.removeCriteria();
		if (m_criteriaPanel.filterCount() == 1)
		{
			m_fewerCriteriaButton.setEnabled(false);
		}
		// The limit of 7 matches the one in addCriteria, so More is enabled again once the count
		// drops below it.
		if (m_criteriaPanel.filterCount() < 7)
		{
			m_moreCriteriaButton.setEnabled(true);
		}
		doCriteriaLayout();
		this.repaint();
	}

	/**
	 * Sends "GET,FILTER,<id>" and skips lines until one starts with START, returning without
	 * changes if an ERROR line comes first. The line after START is discarded, and each later line
	 * up to END becomes a row. On IOException any rows already added are kept, and the buttons and
	 * layout are not updated.
	 */
	public void populateCriteria(int filterId)
	{
		try
		{
			long txId = m_main.sendToServer("GET,FILTER," + filterId);
			String line = m_main.readFromServer(txId);
			while (!line.startsWith("START"))
			{
				if (line.startsWith("ERROR"))
				{
					return;
				}
				else
				{
					line = m_main.readFromServer(txId);
				}
			}
			//	Discard name
			line = m_main.readFromServer(txId);
			line = m_main.readFromServer(txId);
			while (!line.startsWith("END"))
			{
				m_criteriaPanel.addCriteria(line);
				line = m_main.readFromServer(txId);
			}
			if (m_criteriaPanel.filterCount() > 1)
			{
				m_fewerCriteriaButton.setEnabled(true);
			}
			if (m_criteriaPanel.filterCount() >= 7)
			{
				m_moreCriteriaButton.setEnabled(false);
			}
			doCriteriaLayout();
		}
		catch (IOException ioe) 
		{
		}
	}

	public void addCriteria()
	{
		invalidate();
		m_criteriaPanel.addCriteria();
		if (m_criteriaPanel.filterCount() > 1)
		{
			m_fewerCriteriaButton.setEnabled(true);
		}
		if (m_criteriaPanel.filterCount() >= 7)
		{
			m_moreCriteriaButton.setEnabled(false);
		}
		doCriteriaLayout();
		this.repaint();
	}
	
	public void updateCriteria()
	{
		m_criteriaPanel.updateCriteria();
	}
	
	/**
	 * The panel arranges its rows first, and revalidate then makes Swing lay out the window again.
	 */
	private void doCriteriaLayout()
	{
		m_criteriaPanel.doCriteriaLayout();
		revalidate();
	}
}
