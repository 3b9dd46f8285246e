/*
 * Integration tests that drive the package wizard inside a running workbench the way a user would.
 * Before each test, createProject makes a fresh Java project named demo with a src folder; after
 * it, deleteProject closes editors and removes the project. run builds the wizard with the project
 * selected, opens a non-blocking FinishDialog and fills the page's text fields. Tests then press
 * Finish and inspect the generated files through read, or capture the error dialog through
 * finishWithError. Widgets are driven directly and Display.getCurrent is used, so the tests must
 * run on the UI thread.
 */
package ralvetia.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Ajaa ohjattua toimintoa työpöydällä niin kuin Eclipse sen ajaa:
 * valinta, <code>WizardDialog</code>, sivun kentät ja Finish. */

public class PackageWizardIT {
	
	/**
	 * A project description with the Java builder and nature, written over the .project that
	 * create produced.
	 */
	private static final String PROJECT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>\n"
			+ "	<name>demo</name>\n	<comment></comment>\n	<projects>\n	</projects>\n	<buildSpec>\n"
			+ "		<buildCommand>\n			<name>org.eclipse.jdt.core.javabuilder</name>\n"
			+ "			<arguments>\n			</arguments>\n		</buildCommand>\n	</buildSpec>\n	<natures>\n"
			+ "		<nature>org.eclipse.jdt.core.javanature</nature>\n	</natures>\n</projectDescription>\n";
	/**
	 * The classpath names the src source folder, the JRE container and bin as output.
	 */
	private static final String CLASSPATH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n"
			+ "	<classpathentry kind=\"src\" path=\"src\"/>\n"
			+ "	<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>\n"
			+ "	<classpathentry kind=\"output\" path=\"bin\"/>\n</classpath>\n";
	
	private IProject project;
	
	@Before
	public void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		project.create(null);
		project.open(null);
		// This file uses setContents, not create, because project.create already wrote .project;
		// .classpath does not exist yet, so it is created.
		project.getFile(".project").setContents(new ByteArrayInputStream(PROJECT.getBytes()), true, false, null);
		project.getFile(".classpath").create(new ByteArrayInputStream(CLASSPATH.getBytes()), true, null);
		project.getFolder("src").create(true, true, null);
	}
	
	@After
	public void deleteProject() throws CoreException {
		// Editors are closed first because mainClassOpensInEditor leaves the generated class open;
		// false means nothing is saved.
		page().closeAllEditors(false);
		project.delete(true, null);
	}
	
	@Test
	public void registryListsWizardAndSelectionGivesContainer() throws CoreException {
		IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("ralvetia.wizards.PackageWizard");
		assertNotNull(descriptor);
		assertEquals("javaFXpackage", descriptor.getCategory().getId());
		INewWizard wizard = (INewWizard) descriptor.createWizard();
		// With a folder selected, the page's initialize is expected to turn it into the container
		// path /demo/src.
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project.getFolder("src")));
		// The constructor opens the dialog, which creates the page controls that getContainerName
		// reads.
		FinishDialog dialog = new FinishDialog(wizard);
		assertEquals("/demo/src", ((PackageWizardPage) dialog.getCurrentPage()).getContainerName());
		dialog.close();
	}
	
	@Test
	public void finishCreatesFiles() throws Exception {
		// For file name äly, the test expects the class prefix Aly, with the umlaut replaced and
		// the first letter capitalised, while the window title keeps äly.
		assertTrue(run("/demo/src", "fi.app", "äly").finish());
		String main = read("src/fi/app/AlyMain.java");
		assertTrue(main.startsWith("package fi.app;"));
		assertTrue(main.contains("public class AlyMain extends Application {"));
		assertTrue(main.contains("getResource(\"AlyGUIView.fxml\")"));
		assertTrue(main.contains("getResource(\"aly.css\")"));
		assertTrue(main.contains("primaryStage.setTitle(\"äly\");"));
		String controller = read("src/fi/app/AlyGUIController.java");
		assertTrue(controller.startsWith("package fi.app;"));
		assertTrue(controller.contains("public class AlyGUIController {"));
		assertTrue(read("src/fi/app/aly.css").startsWith("/* JavaFX CSS"));
		assertTrue(read("src/fi/app/AlyGUIView.fxml").contains("fx:controller=\"fi.app.AlyGUIController\">"));
	}
	
	@Test
	public void firstRunSetsProjectUpOnce() throws Exception {
		assertTrue(run("/demo/src", "fi.app", "äly").finish());
		String fxbuild = read("build.fxbuild");
		String projectFile = read(".project");
		String classpath = read(".classpath");
		assertTrue(fxbuild.contains("<application name=\"demo\"/>"));
		assertTrue(projectFile.contains("<name>org.eclipse.xtext.ui.shared.xtextBuilder</name>"));
		assertTrue(projectFile.contains("<nature>org.eclipse.xtext.ui.shared.xtextNature</nature>"));
		assertTrue(classpath.contains("path=\"org.eclipse.fx.ide.jdt.core.JAVAFX_CONTAINER\"/>"));
		// Toinen ajo samaan projektiin; paketin ääkköset ja tyhjät tasot poistuvat.
		assertTrue(run("/demo/src", "öljy..lamppu", "lamppu").finish());
		assertTrue(project.getFile("src/oljy/lamppu/LamppuMain.java").exists());
		// Equal contents show that the project setup from the first Finish is not applied again on
		// the second run.
		assertEquals(fxbuild, read("build.fxbuild"));
		assertEquals(projectFile, read(".project"));
		assertEquals(classpath, read(".classpath"));
	}
	
	@Test
	public void mainClassOpensInEditor() throws Exception {
		assertTrue(run("/demo/src", "fi.app", "äly").finish());
		// Drains pending UI events so that any editor opening queued by Finish is processed before
		// the active editor is checked.
		while (Display.getCurrent().readAndDispatch()) {
		}
		IEditorPart editor = page().getActiveEditor();
		assertNotNull(editor);
		assertEquals(project.getFile("src/fi/app/AlyMain.java"), ResourceUtil.getFile(editor.getEditorInput()));
	}
	
	@Test
	public void projectAsContainerIsRefused() {
		FinishDialog dialog = run("/demo", "fi.app", "äly");
		// A project passes page validation because its type is in the mask, but Finish is expected
		// to fail with exactly this text.
		assertEquals("src folder ei kelpaa", finishWithError(dialog));
		dialog.close();
	}
	
	@Test
	public void secondRunFailsOnExistingFile() throws Exception {
		assertTrue(run("/demo/src", "fi.app", "äly").finish());
		IFile css = project.getFile("src/fi/app/aly.css");
		// The altered CSS must survive the second run, whose error has to name this file's full
		// path.
		css.setContents(new ByteArrayInputStream("oma".getBytes()), true, false, null);
		FinishDialog dialog = run("/demo/src", "fi.app", "äly");
		assertTrue(finishWithError(dialog).contains(css.getFullPath().toString()));
		dialog.close();
		assertEquals("oma", read("src/fi/app/aly.css"));
	}
	
	@Test
	public void emptyFieldOrMissingContainerKeepsFinishDisabled() {
		FinishDialog dialog = run("/demo/src", "", "äly");
		assertFalse(dialog.getButton(IDialogConstants.FINISH_ID).isEnabled());
		assertNotNull(dialog.getCurrentPage().getErrorMessage());
		dialog.close();
		// A folder that does not exist fails the page's findMember check.
		dialog = run("/demo/puuttuu", "fi.app", "äly");
		assertFalse(dialog.getButton(IDialogConstants.FINISH_ID).isEnabled());
		assertNotNull(dialog.getCurrentPage().getErrorMessage());
		dialog.close();
	}
	
	/**
	 * Avaa ohjatun toiminnon projektin valinnalla ja täyttää sivun kentät.
	 */
	private FinishDialog run(String container, String packageName, String fileName) {
		PackageWizard wizard = new PackageWizard();
		// The project itself is selected, so the container is first seeded with /demo and then
		// overwritten below.
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		FinishDialog dialog = new FinishDialog(wizard);
		Control[] fields = ((Composite) dialog.getCurrentPage().getControl()).getChildren();
		String[] values = { container, packageName, fileName };
		int i = 0;
		// Only Text children consume values, and they come in creation order, so i maps 0, 1 and 2
		// to container, package and file; each setText revalidates the page.
		for (Control field : fields) {
			if (field instanceof Text) {
				((Text) field).setText(values[i++]);
			}
		}
		return dialog;
	}
	
	/**
	 * Painaa Finish, sulkee virheikkunan ja palauttaa sen viestin.
	 */
	private static String finishWithError(FinishDialog dialog) {
		Display display = Display.getCurrent();
		StringBuilder message = new StringBuilder();
		// finishPressed opens a modal error dialog and does not return until it closes. A timer
		// polling every 100 ms finds the shell titled Error, collects its labels and closes it,
		// which lets finish return.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("Error".equals(shell.getText())) {
						labels(shell, message);
						shell.close();
						return;
					}
				}
				// Reschedules itself until the error shell appears.
				display.timerExec(100, this);
			}
		});
		// A failed Finish keeps the wizard open, so finish returns false.
		assertFalse(dialog.finish());
		return message.toString();
	}
	
	/**
	 * Appends every Label's text depth-first with no separator; a label with empty text, such as
	 * an image label, adds nothing.
	 */
	private static void labels(Composite composite, StringBuilder text) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Label) {
				text.append(((Label) control).getText());
			} else if (control instanceof Composite) {
				labels((Composite) control, text);
			}
		}
	}
	
	private String read(String path) throws CoreException, IOException {
		try (InputStream stream = project.getFile(path).getContents()) {
			// Decoded with the platform default charset, the same one getBytes used when writing
			// the project files.
			return new String(stream.readAllBytes());
		}
	}
	
	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}
	
	/**
	 * Työpöydän ikkunan päälle avattava <code>WizardDialog</code>, jonka
	 * Finish-painiketta testi painaa.
	 */
	private static class FinishDialog extends WizardDialog {
		
		FinishDialog(INewWizard wizard) {
			super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			// A non-blocking open, so the constructor returns with the controls built and the test
			// keeps the thread.
			setBlockOnOpen(false);
			open();
		}
		
		boolean finish() {
			finishPressed();
			// WizardDialog closes its shell when the wizard finishes successfully, so a null shell
			// means Finish succeeded.
			return getShell() == null;
		}
		
		/**
		 * Redeclared so the enclosing test class can call it, since the inherited protected method
		 * is in another package.
		 */
		protected Button getButton(int id) {
			return super.getButton(id);
		}
	}
}
