/*
 * Models a result element: the XML attributes "inherited" and "processorClass" are stored on it,
 * any other attribute passes to Result, and its child nodes are sorted by type into parameter
 * references, files, output files and nested variations. Each of the four getters scans
 * getChildren() on its first call and caches the typed array, so children must be in place before
 * that first call.
 */
package net.obsavex.recognizer;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.conformance.AbstractNode;
import net.obsavex.xbrl.core.conformance.Result;

import system.xml.XmlBoolean;

public class RecResult extends Result {

	private boolean inherited;

	/**
	 * Caches for the typed child arrays: null means not yet built, and once built they are never
	 * rebuilt, so a child appended afterwards does not show up.
	 */
	private RecVariation[] variations;

	private ParameterReference[] items;

	private RecFile[] files;

	private String processorClass;

	private OutputFile[] outputFiles;

	public boolean isInherited() {
		return inherited;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	public String getProcessorClass() {
		return processorClass;
	}

	public void setProcessorClass(String processorClass) {
		this.processorClass = processorClass;
	}

	@Override
	protected void setAttribute(String ns, String prefix, String name,
			String value) {
		// Matching uses the local name only; ns and prefix are ignored for the two names handled
		// here.
		if ("inherited".equals(name)) {
			this.inherited = XmlBoolean.valueOf(value);
		} else if ("processorClass".equals(name)) {
			this.processorClass = value;
		} else {
			super.setAttribute(ns, prefix, name, value);
		}
	}

	ParameterReference[] getItems() {
		// Built lazily: a missing child list or no matching child yields the shared EMPTY_ARRAY
		// instead of null, so callers can iterate without a null check.
		if (this.items == null) {
			ArrayList<ParameterReference> list = null;
			if (this.getChildren() != null) {
				for (AbstractNode node : this.getChildren()) {
					if (node instanceof ParameterReference) {
						if (list == null)
							list = new ArrayList<ParameterReference>();
						list.add((ParameterReference) node);
					}
				}
			}
			this.items = (list == null || list.size() == 0) ? ParameterReference.EMPTY_ARRAY
					: list.toArray(new ParameterReference[list.size()]);
		}
		return this.items;
	}

	public RecFile[] getFiles() {
		if (this.files == null) {
			ArrayList<RecFile> list = null;
			if (this.getChildren() != null) {
				for (AbstractNode node : this.getChildren()) {
					if (node instanceof RecFile) {
						if (list == null)
							list = new ArrayList<RecFile>();
						list.add((RecFile) node);
					}
				}
			}
			this.files = (list == null || list.size() == 0) ? RecFile.EMPTY_ARRAY
					: list.toArray(new RecFile[list.size()]);
		}
		return this.files;
	}

	OutputFile[] getOutputFiles() {
		if (this.outputFiles == null) {
			ArrayList<OutputFile> list = null;
			if (this.getChildren() != null) {
				for (AbstractNode node : this.getChildren()) {
					if (node instanceof OutputFile) {
						if (list == null)
							list = new ArrayList<OutputFile>();
						list.add((OutputFile) node);
					}
				}
			}
			this.outputFiles = (list == null || list.size() == 0) ? OutputFile.EMPTY_ARRAY
					: list.toArray(new OutputFile[list.size()]);
		}
		return this.outputFiles;
	}

	/**
	 * Only direct children are scanned; variations below them are reached through
	 * RecVariation.getNestedVariations.
	 */
	RecVariation[] getVariations() {
		if (this.variations == null) {
			ArrayList<RecVariation> list = null;
			if (this.getChildren() != null) {
				for (AbstractNode node : this.getChildren()) {
					if (node instanceof RecVariation) {
						if (list == null)
							list = new ArrayList<RecVariation>();
						list.add((RecVariation) node);
					}
				}
			}
			this.variations = (list == null || list.size() == 0) ? RecVariation.Empty
					: list.toArray(new RecVariation[list.size()]);
		}
		return this.variations;
	}
}
