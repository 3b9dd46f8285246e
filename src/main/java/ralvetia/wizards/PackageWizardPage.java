/*
 * Collects a container path, a package name and a file name for generating JavaFX files, and keeps
 * the wizard's Finish state in step with them. createControl builds the labelled text fields,
 * seeds the container from the selection given to the constructor, then validates once so the page
 * starts in the right state. Every edit to any field reruns dialogChanged, including the Browse
 * dialog's pick, which sets the container text. dialogChanged reports the first problem it finds
 * and marks the page complete only when there is none. The getters read the widgets directly, so
 * they work only after createControl has run.
 */
package ralvetia.wizards;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/** 
 * Ohjatun toiminnon sivu, jolla annetaan säiliö, paketti ja tiedostonimi
 * luotaville JavaFX-tiedostoille. */

public class PackageWizardPage extends WizardPage {
	
	/**
	 * These widgets are created in createControl and are null until then, so the getters and
	 * dialogChanged must not run earlier.
	 */
	private Text containerText;
	private Text packageText;
	private Text fileText;
	/**
	 * Used only by initialize; a null, empty or non-structured selection leaves the container
	 * field empty.
	 */
	private ISelection selection;
	
	/**
	 * Luo sivun.
	 * @param selection Valinta, josta säiliön nimi alustetaan
	 */
	public PackageWizardPage(ISelection selection) {
		super("packageWizardPage");
		setTitle("JavaFX package");
		setDescription("Creates the files of a JavaFX application in a package of a folder.");
		this.selection = selection;
	}
	
	/**
	 * Luo sivun kentät: säiliö Browse-painikkeineen, paketti ja tiedostonimi.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		// The three columns are label, text, and then either the Browse button or an empty filler
		// label, so each field starts a new row.
		container.setLayout(new GridLayout(3, false));
		containerText = createText(container, "&Container:");
		Button button = new Button(container, SWT.PUSH);
		button.setText("Browse...");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});
		packageText = createText(container, "&Package:");
		// Filler for the third column so that the next label begins its own row.
		new Label(container, SWT.NULL);
		fileText = createText(container, "&File name:");
		new Label(container, SWT.NULL);
		// Runs after all three fields exist, because setText fires the modify listener, and
		// dialogChanged then reads every field.
		initialize();
		// An explicit check, since an empty selection fires no modify event but Finish must still
		// start disabled with a message.
		dialogChanged();
		setControl(container);
	}
	
	/**
	 * Luo nimetyn tekstikentän, jonka muutokset tarkistetaan heti.
	 * @param container Säiliö, johon kenttä luodaan
	 * @param label Kentän nimi
	 * @return Luotu tekstikenttä
	 */
	private Text createText(Composite container, String label) {
		new Label(container, SWT.NULL).setText(label);
		Text text = new Text(container, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Each keystroke revalidates the whole page, so the Finish state never lags behind the
		// fields.
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		return text;
	}
	
	/**
	 * Alustaa säiliön nimen valitusta kansiosta tai projektista, tai
	 * valitun tiedoston kansiosta.
	 */
	private void initialize() {
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IResource) {
				IResource resource = (IResource) obj;
				// Only the first element is used; for a file its parent is taken, e.g. selecting
				// /demo/src/A.java gives /demo/src.
				IContainer container = resource instanceof IContainer ? (IContainer) resource : resource.getParent();
				containerText.setText(container.getFullPath().toString());
			}
		}
	}
	
	/**
	 * Avaa työtilan kansiot ja projektit säiliöksi valittavaksi.
	 */
	private void handleBrowse() {
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(),
				ResourcesPlugin.getWorkspace().getRoot(), false, "Select the folder of the new package");
		// Cancel leaves the field unchanged; otherwise setText triggers the modify listener and so
		// revalidation.
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			if (result.length == 1) {
				containerText.setText(((IPath) result[0]).toString());
			}
		}
	}
	
	/**
	 * Tarkistaa kentät. Finish sallitaan vasta, kun mikään kenttä ei ole
	 * tyhjä ja säiliö on olemassa oleva projekti tai kansio.
	 */
	private void dialogChanged() {
		// The empty check comes first so that findMember is never asked about an empty path.
		if (getContainerName().length() == 0) {
			updateStatus("File container must be specified");
			return;
		}
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
		// The bitmask accepts projects and folders only, so a file gets the same message as a path
		// that does not exist.
		if (container == null || (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0) {
			updateStatus("File container must exist");
			return;
		}
		// Only emptiness is checked here.
		if (getPackageName().length() == 0) {
			updateStatus("Package name must be specified");
			return;
		}
		if (getFileName().length() == 0) {
			updateStatus("File name must be specified");
			return;
		}
		updateStatus(null);
	}
	
	/**
	 * A null message clears the error and completes the page; any other message shows it and
	 * disables Finish.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}
	
	public String getContainerName() {
		return containerText.getText();
	}
	
	public String getPackageName() {
		return packageText.getText();
	}
	
	public String getFileName() {
		return fileText.getText();
	}
}
