/*
 * One node of a tree kept in a flat list. It holds a label, an arbitrary reference, a drawer flag
 * with open state, an indent level derived from its parent, and a cached answer to whether every
 * ancestor is open. The cache must be invalidated by whoever opens or closes an ancestor.
 */
package cchat.client.comp;

public class DirItem {
	private boolean isOpen=false;
	private boolean isDrawer;
	private String itemDesc=null;
	private Object itemContents=null;
	/**
	 * 0 for a root, and the parent's level plus one otherwise.
	 */
	private int indentLevel;
	private DirItem parent;
	private boolean revealed;
	private boolean revealedValid;
	
	public DirItem()
	{
		isDrawer = false;
		indentLevel = 0;
		parent = null;
		revealed = false;
		revealedValid = false;
	}

	public DirItem(String desc)
	{
		this();
		setDescription(desc);
	}
	
	public DirItem(String desc, Object refer)
	{
		this(desc);
		setReference(refer);
	}
	
	public DirItem(String desc, Object refer, DirItem par, boolean d)
	{
		this(desc, refer, par);
		setDrawer(d);
	}

	/**
	 * The indent is copied from the parent once, so a later setIndent on the parent does not reach
	 * its children.
	 */
	public DirItem(String desc, Object refer, DirItem par)
	{
		this(desc, refer);
		if (par != null)
		{
			indentLevel = par.getIndent() + 1;
		}
		parent = par;
	}
	
	public void setDrawer(boolean isDrw)
	{
		isDrawer = isDrw;
	}

	public boolean isDrawer()
	{
		return isDrawer;
	}

	public void open()
	{
		isOpen = true;
	}

	public void close()
	{
		isOpen = false;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setDescription(String name)
	{
		// Copies the label; a null name throws here.
		itemDesc = new String(name);
	}

	public void setReference(Object refer)
	{
		itemContents = refer;
	}
	
	public Object getReference()
	{
		return itemContents;
	}

	public void setIndent(int ilevel)
	{
		indentLevel = ilevel;
	}

	public int getIndent()
	{
		return indentLevel;
	}

	public String getDescription()
	{
		return itemDesc;
	}
	
	public DirItem getParent()
	{
		return parent;
	}

	// Visible only if every ancestor is open; the result is cached until invalidate()
	public boolean isRevealed()
	{
		if (!revealedValid)
		{
			if (parent == null)
				revealed = true;
			else
				if (parent.isOpen())
				{
					// Recurses up to the root; each ancestor's own cache is used or filled on the
					// way.
					revealed = parent.isRevealed();
				}
				else
				{
					revealed = false;
				}
		}

		// The value stays cached even after a parent opens or closes, until invalidate is called.
		revealedValid = true;
		return revealed;
	}

	public void invalidate()
	{
		revealedValid = false;
	}
}
