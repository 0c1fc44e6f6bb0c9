// Stands in for the Syvator host's provisioning service (p2), written from the plug-in's calls.
package ch.syvator.stub.provisioning;

import ch.syvator.application.provisioning.IProvisioner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provisioning on small data: the update site of a branch is
 * <code>data/updatesite/&lt;branch&gt;.properties</code> of this bundle (or of the class path
 * where no OSGi runs), an additional location is the name of another such file; the installed
 * features are kept in <code>.metadata/installed-features.properties</code> of the instance area
 * (system property <code>osgi.instance.area</code>), the first time taken from
 * <code>release.properties</code>.
 */
public class StubProvisioner implements IProvisioner {
	
	private static Logger logger = LoggerFactory.getLogger(StubProvisioner.class);
	
	private static final String PLUGIN_ID = "ch.syvator.application";
	private static final String DEFAULT_BRANCH = "release";
	private static final String CATEGORY_PREFIX = "category.";
	private static final String INSTALLED = "installed";
	
	private String branch = DEFAULT_BRANCH;
	private List<String> locations = new ArrayList<>();
	private Map<String, IInstallableUnit> categories;
	private Map<String, IInstallableUnit> groups;
	private Map<String, String> filters;
	private Map<String, Version> installed;
	
	private static URL findSite(String name){
		if (name == null || name.isEmpty()) {
			return null;
		}
		String path = "data/updatesite/" + name + ".properties";
		Bundle bundle = FrameworkUtil.getBundle(StubProvisioner.class);
		return (bundle != null) ? bundle.getEntry(path)
				: StubProvisioner.class.getClassLoader().getResource(path);
	}
	
	private static Properties readSite(String name){
		URL url = findSite(name);
		if (url == null) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = url.openStream()) {
			props.load(in);
			return props;
		} catch (IOException e) {
			logger.warn("Update site [{}] can not be read", name, e);
			return null;
		}
	}
	
	private static IInstallableUnit createIU(String id, Version version, String name, String type,
		String filter, IRequirement[] requirements){
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId(id);
		desc.setVersion(version);
		desc.setProperty(IInstallableUnit.PROP_NAME, name);
		desc.setProperty(type, Boolean.TRUE.toString());
		desc.setCapabilities(new IProvidedCapability[] {
			MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, version)
		});
		desc.setRequirements(requirements);
		if (filter != null && !filter.isEmpty()) {
			desc.setFilter(filter);
		}
		return MetadataFactory.createInstallableUnit(desc);
	}
	
	/** Reads the update site of the branch and of the added locations. */
	private void loadSites(){
		categories = new LinkedHashMap<>();
		groups = new HashMap<>();
		filters = new HashMap<>();
		List<String> names = new ArrayList<>(locations);
		names.add(0, branch);
		for (String name : names) {
			Properties site = readSite(name);
			if (site == null) {
				logger.warn("No update site [{}]", name);
				continue;
			}
			for (Map.Entry<Object, Object> e : new TreeMap<>(site).entrySet()) {
				String id = (String) e.getKey();
				String[] parts = ((String) e.getValue()).split("\\|");
				if (id.startsWith(CATEGORY_PREFIX)) {
					List<IRequirement> members = new ArrayList<>();
					for (String member : parts[1].split(",")) {
						members.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
							member.trim(), VersionRange.emptyRange, null, false, false));
					}
					categories.put(id, createIU(id, Version.emptyVersion, parts[0].trim(),
						QueryUtil.PROP_TYPE_CATEGORY, null, members.toArray(new IRequirement[0])));
				} else if (!INSTALLED.equals(id)) {
					String filter = (parts.length > 2) ? parts[2].trim() : null;
					IInstallableUnit group = createIU(id, Version.create(parts[0].trim()),
						parts[1].trim(), QueryUtil.PROP_TYPE_GROUP, filter, new IRequirement[0]);
					IInstallableUnit known = groups.get(id);
					if (known == null || group.getVersion().compareTo(known.getVersion()) > 0) {
						groups.put(id, group);
						filters.put(id, filter);
					}
				}
			}
		}
	}
	
	private Map<String, IInstallableUnit> groups(){
		if (groups == null) {
			loadSites();
		}
		return groups;
	}
	
	private File installedFile(){
		Bundle bundle = FrameworkUtil.getBundle(StubProvisioner.class);
		String area = (bundle != null && bundle.getBundleContext() != null)
				? bundle.getBundleContext().getProperty("osgi.instance.area")
				: System.getProperty("osgi.instance.area");
		if (area == null) {
			return null;
		}
		File dir;
		try {
			dir = new File(new URL(area).toURI());
		} catch (Exception e) {
			// Equinox writes file: URLs without escaping
			dir = new File(area.startsWith("file:") ? area.substring(5) : area);
		}
		return new File(new File(dir, ".metadata"), "installed-features.properties");
	}
	
	private Map<String, Version> installed(){
		if (installed == null) {
			installed = new TreeMap<>();
			File file = installedFile();
			Properties props = new Properties();
			if (file != null && file.isFile()) {
				try (InputStream in = Files.newInputStream(file.toPath())) {
					props.load(in);
				} catch (IOException e) {
					logger.error("Can not read installed features from [{}]", file, e);
				}
			} else {
				// With no kept file, the installed set is seeded from the installed key of the
				// release site, whatever the current branch; p2 reads the installed units from the
				// installation's profile.
				Properties site = readSite(DEFAULT_BRANCH);
				if (site != null) {
					for (String entry : site.getProperty(INSTALLED, "").split(",")) {
						String[] idVersion = entry.trim().split("\\s+");
						if (idVersion.length == 2) {
							props.setProperty(idVersion[0], idVersion[1]);
						}
					}
				}
			}
			for (String id : props.stringPropertyNames()) {
				installed.put(id, Version.create(props.getProperty(id)));
			}
			if (file == null) {
				logger.warn("No instance area (osgi.instance.area), installed features are not kept");
			}
		}
		return installed;
	}
	
	private void storeInstalled(){
		File file = installedFile();
		if (file == null) {
			return;
		}
		Properties props = new Properties();
		installed.forEach((id, version) -> props.setProperty(id, version.toString()));
		try {
			Files.createDirectories(file.getParentFile().toPath());
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				props.store(out, "installed features (stand-in for the p2 profile)");
			}
		} catch (IOException e) {
			logger.error("Can not write installed features to [{}]", file, e);
		}
	}
	
	private IInstallableUnit installedIU(String id){
		Version version = installed().get(id);
		if (version == null) {
			return null;
		}
		IInstallableUnit available = groups().get(id);
		if (available != null && available.getVersion().equals(version)) {
			return available;
		}
		return createIU(id, version,
			(available != null) ? available.getProperty(IInstallableUnit.PROP_NAME) : id,
			QueryUtil.PROP_TYPE_GROUP, filters.get(id), new IRequirement[0]);
	}
	
	@Override
	public synchronized String getUpdateBranch(){
		return branch;
	}
	
	@Override
	public synchronized void setUpdateBranch(String branch){
		logger.info("Update branch [{}]", branch);
		this.branch = branch;
		groups = null;
	}
	
	@Override
	public synchronized boolean updateServiceIsConnectable(){
		URL url = findSite(branch);
		if (url != null) {
			try (InputStream in = url.openStream()) {
				return true;
			} catch (IOException e) {
				logger.debug("Update site [{}] not reachable", branch, e);
			}
		}
		return false;
	}
	
	@Override
	public synchronized void addAdditionalP2RepositoryLocation(List<String> locations,
		IProgressMonitor monitor){
		for (String location : locations) {
			// Only the last path segment of each location is kept and looked up as a bundled site
			// file, so two URLs ending in the same segment count as one; p2 loads a repository
			// from the location itself.
			String name = location.trim().replaceAll("/+$", "");
			name = name.substring(name.lastIndexOf('/') + 1);
			if (findSite(name) == null) {
				logger.warn("Unknown repository location [{}]", location);
			} else if (!this.locations.contains(name)) {
				logger.info("Adding repository location [{}]", name);
				this.locations.add(name);
				groups = null;
			}
		}
	}
	
	@Override
	public synchronized Collection<IInstallableUnit> getAvailableCategories(){
		groups();
		return new ArrayList<>(categories.values());
	}
	
	@Override
	public synchronized Collection<IInstallableUnit> getLatestFeaturesForCategory(
		IInstallableUnit category){
		List<IInstallableUnit> ret = new ArrayList<>();
		for (IInstallableUnit group : groups().values()) {
			for (IRequirement requirement : category.getRequirements()) {
				if (group.satisfies(requirement)) {
					ret.add(group);
					break;
				}
			}
		}
		ret.sort(null);
		return ret;
	}
	
	@Override
	public synchronized IInstallableUnit getFeatureInAllAvailableFeatures(String id){
		return groups().get(id);
	}
	
	@Override
	public synchronized Collection<IInstallableUnit> getInstalledFeatures(){
		List<IInstallableUnit> ret = new ArrayList<>();
		for (String id : installed().keySet()) {
			ret.add(installedIU(id));
		}
		return ret;
	}
	
	@Override
	public synchronized IInstallableUnit getInstalledFeature(IInstallableUnit iu){
		return (iu != null) ? installedIU(iu.getId()) : null;
	}
	
	@Override
	public boolean isMatchingProfileContext(IInstallableUnit iu){
		if (iu.getFilter() == null) {
			return true;
		}
		String arch = System.getProperty("os.arch");
		InstallableUnitDescription context = new InstallableUnitDescription();
		context.setId("org.eclipse.equinox.p2.context.iu");
		context.setVersion(Version.emptyVersion);
		context.setProperty("osgi.os", System.getProperty("osgi.os",
			System.getProperty("os.name").toLowerCase().startsWith("win") ? "win32" : "linux"));
		context.setProperty("osgi.ws", System.getProperty("osgi.ws", "gtk"));
		context.setProperty("osgi.arch", System.getProperty("osgi.arch",
			("amd64".equals(arch) || "x86_64".equals(arch)) ? "x86_64" : arch));
		return iu.getFilter().isMatch(MetadataFactory.createInstallableUnit(context));
	}
	
	@Override
	public synchronized IStatus install(String id, IProgressMonitor monitor){
		IInstallableUnit available = groups().get(id);
		if (available == null) {
			logger.warn("Install [{}]: unknown feature", id);
			return new Status(IStatus.ERROR, PLUGIN_ID,
				"Cannot install " + id + " because it is unknown to the update site.");
		}
		if (installed().containsKey(id)) {
			logger.info("Install [{}]: already installed", id);
			return new Status(IStatus.ERROR, PLUGIN_ID,
				"Cannot install " + id + " because it is already installed.");
		}
		logger.info("Install [{}] {}", id, available.getVersion());
		// Installing only records the site unit's id and version; nothing is resolved against
		// requirements or fetched, unlike a p2 install operation, which plans the change and
		// downloads its artifacts.
		installed.put(id, available.getVersion());
		storeInstalled();
		return Status.OK_STATUS;
	}
	
	@Override
	public synchronized IStatus uninstall(String id, IProgressMonitor monitor){
		// Uninstalling only drops the entry and rewrites the file; p2 would change the profile
		// through its planner and engine.
		if (installed().remove(id) == null) {
			logger.warn("Uninstall [{}]: not installed", id);
			return new Status(IStatus.ERROR, PLUGIN_ID,
				"Cannot uninstall " + id + " because it is not installed.");
		}
		logger.info("Uninstall [{}]", id);
		storeInstalled();
		return Status.OK_STATUS;
	}
	
	@Override
	public synchronized Collection<Update> getAvailableUpdates(){
		List<Update> ret = new ArrayList<>();
		for (String id : installed().keySet()) {
			IInstallableUnit available = groups().get(id);
			// A newer site unit with the same id counts as an update; p2 finds replacements
			// through the units' update descriptors, which the units built here do not carry.
			if (available != null && available.getVersion().compareTo(installed.get(id)) > 0) {
				ret.add(new Update(installedIU(id), available));
			}
		}
		return ret;
	}
	
	/** @return the updates whose replacement is newer than the installed version */
	private List<Update> pending(Collection<Update> updates){
		List<Update> ret = new ArrayList<>();
		for (Update update : (updates != null) ? updates : getAvailableUpdates()) {
			Version version = installed().get(update.replacement.getId());
			if (version != null && update.replacement.getVersion().compareTo(version) > 0) {
				ret.add(update);
			}
		}
		return ret;
	}
	
	@Override
	public synchronized IStatus checkForUpdates(Collection<Update> updates,
		IProgressMonitor monitor){
		if (!updateServiceIsConnectable()) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Update site [" + branch + "] not reachable");
		}
		List<Update> pending = pending(updates);
		logger.info("Check for updates: {}", pending);
		if (pending.isEmpty()) {
			return new Status(IStatus.INFO, PLUGIN_ID, UpdateOperation.STATUS_NOTHING_TO_UPDATE,
				"No updates available", null);
		}
		return new Status(IStatus.OK, PLUGIN_ID, pending.size() + " updates available");
	}
	
	@Override
	public synchronized IStatus update(Collection<Update> updates, IProgressMonitor monitor){
		// The monitor is ignored, as in install, uninstall and addAdditionalP2RepositoryLocation;
		// p2 operations report progress and take cancellation through it.
		for (Update update : pending(updates)) {
			logger.info("Update [{}] {} -> {}", update.replacement.getId(),
				installed.get(update.replacement.getId()), update.replacement.getVersion());
			installed.put(update.replacement.getId(), update.replacement.getVersion());
		}
		storeInstalled();
		return Status.OK_STATUS;
	}
}
