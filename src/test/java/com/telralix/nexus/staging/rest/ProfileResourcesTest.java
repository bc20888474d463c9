/*
 * Drives the profile resources over HTTP as admin or deployment. Each check asserts status and
 * body together, since http() answers "status body". One profile, "Releases", is stored before all
 * tests and shared, while tests that change or delete a profile make their own. Over HTTP the
 * workflow steps answer 402, so the last test calls the resource classes directly, with
 * ensureLicenseValid emptied and getStagingManager returning the behindLicence proxy. It takes one
 * repository through start, finish and promote, and drops a second.
 */
package com.telralix.nexus.staging.rest;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.api.dto.StagingPromoteDTO;
import com.telralix.nexus.staging.api.dto.StagingPromoteRequestDTO;
import com.telralix.nexus.staging.api.dto.StagingPromoteResponseDTO;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.rest.profile.WDropResource;
import com.telralix.nexus.staging.rest.profile.WFinishResource;
import com.telralix.nexus.staging.rest.profile.WPromoteResource;
import com.telralix.nexus.staging.rest.profile.WStartResource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The profile resources (read, update, delete, evaluate) and the workflow resources (start, finish,
 * promote, drop).
 */
class ProfileResourcesTest
    extends RestTestSupport
{
  /**
   * Shared by every test of the class and set once in createProfile, so no test may delete it or
   * leave it changed.
   */
  private static CProfile profile;

  @BeforeAll
  static void createProfile() {
    // No rule types are given, so the profile gets no close rule set; it targets any and closes
    // into group public.
    profile = profile("Releases", "DEPLOY", "any");
  }

  @Test
  void profileIsReadUpdatedAndDeleted() throws Exception {
    // A profile of its own, so that deleting it leaves the shared one for the other tests.
    final String id = profile("Short lived", "DEPLOY", "any").getId();
    final String read = get("/profiles/" + id);
    assertTrue(read.startsWith("200 <stagingProfileResponse>"), read);
    assertTrue(read.contains("<id>" + id + "</id>") && read.contains("<promotionTargetRepository>releases<"), read);
    assertTrue(read.contains("<deployURI>" + root() + "staging/deploy/maven2</deployURI>"), read);
    assertTrue(read.contains("<targetGroups>\n      <string>public</string>"), read);

    // the profile as read, renamed, is the update
    final String body = read.substring(4).replace("stagingProfileResponse", "stagingProfileRequest")
        .replace("<name>Short lived</name>", "<name> Renamed </name>");
    // The name is sent with blanks around it, and both the answer and the stored profile show
    // "Renamed", so the update trims the name.
    final String updated = http(ADMIN, "PUT", "/profiles/" + id, body);
    assertTrue(updated.startsWith("200 ") && updated.contains("<name>Renamed</name>"), updated);
    assertEquals("Renamed", lookup(StagingConfiguration.class).readProfile(id).getName());

    // A deletion answers 204 with an empty body, hence the trailing blank in the expected text.
    assertEquals("204 ", http(ADMIN, "DELETE", "/profiles/" + id, null));
    assertEquals("404 Profile ID='" + id + "' not found", get("/profiles/" + id));
    // Once deleted, readProfile gives null rather than throwing.
    assertEquals(null, lookup(StagingConfiguration.class).readProfile(id));
  }

  @Test
  void invalidOrUnknownProfileIsRefused() throws Exception {
    // The shared profile's own answer, minus its "200 " prefix, is the request body, so each PUT
    // below differs from a valid update in one replaced value only.
    final String body = get("/profiles/" + profile.getId()).substring(4)
        .replace("stagingProfileResponse", "stagingProfileRequest");
    assertEquals("400 Invalid configuration: [repositoryTemplateId: Repository Template \"nope\" does not exist.]",
        http(ADMIN, "PUT", "/profiles/" + profile.getId(), body.replace(">default_hosted_release<", ">nope<")));
    assertEquals("400 Invalid configuration: [targetGroups: Could not find the entered groupId 'releases'.]",
        http(ADMIN, "PUT", "/profiles/" + profile.getId(), body.replace("<string>public<", "<string>releases<")));
    // After both refusals the stored template is still default_hosted_release, so a refused update
    // stores nothing.
    assertEquals("default_hosted_release", lookup(StagingConfiguration.class).readProfile(profile.getId())
        .getRepositoryTemplateId());
    // Both the path and the body's id name the unknown profile, which gives 404 rather than a
    // validation error.
    assertEquals("404 Profile with ID='nope' not found",
        http(ADMIN, "PUT", "/profiles/nope", body.replace("<id>" + profile.getId() + "<", "<id>nope<")));
  }

  @Test
  void evaluateGivesTheProfileOfCoordinatesOrNamesTheMissingParameter() throws Exception {
    final String found = get("/profile_evaluate?t=maven2&g=org.example&a=app&v=1.0");
    // The shared profile targets any, so it is among the profiles returned for these coordinates;
    // other profiles may be listed too.
    assertTrue(found.startsWith("200 <stagingProfiles>") && found.contains("<id>" + profile.getId() + "</id>"), found);
    // Leaving out v names the missing version, and an unknown type such as maven9 is refused
    // before any lookup by coordinates.
    assertEquals("400 Version is required", get("/profile_evaluate?t=maven2&g=org.example&a=app"));
    assertEquals("400 Invalid Repository Type: maven9", get("/profile_evaluate?t=maven9&g=org.example&a=app&v=1"));
  }

  @Test
  void workflowStepsAnswer402AndServeNoGet() throws Exception {
    for (String step : new String[]{"start", "finish", "promote", "drop"}) {
      // The same minimal promote body goes to each step, and the step name is the failure message,
      // so a failure tells which step did not answer 402.
      assertEquals(NO_LICENCE, http(ADMIN, "POST", "/profiles/" + profile.getId() + "/" + step,
          "<promoteRequest><data><stagedRepositoryId>x</stagedRepositoryId></data></promoteRequest>"), step);
    }
    // GET is not served on a step path, so the answer is 405 and not the licence refusal.
    assertEquals("405 Method Not Allowed", get("/profiles/" + profile.getId() + "/start"));
  }

  @Test
  void credentialsAndPermissionsAreEnforced() throws Exception {
    // Without credentials the answer is 401; deployment may read the profile but is refused with
    // 403 when it tries to update it.
    assertEquals("401 Unauthorized", http(null, "GET", "/profiles/" + profile.getId(), null));
    assertTrue(http(DEPLOYMENT, "GET", "/profiles/" + profile.getId(), null).startsWith("200 "));
    assertEquals("403 Forbidden", http(DEPLOYMENT, "PUT", "/profiles/" + profile.getId(), "<x/>"));
  }

  /**
   * Builds the request body that all four workflow resources take; start passes a null repository
   * id because no staged repository exists yet.
   */
  private static StagingPromoteRequestDTO step(final String repositoryId, final String description) {
    final StagingPromoteDTO data = new StagingPromoteDTO();
    data.setStagedRepositoryId(repositoryId);
    data.setDescription(description);
    final StagingPromoteRequestDTO request = new StagingPromoteRequestDTO();
    request.setData(data);
    return request;
  }

  /**
   * A Restlet POST to the profile's URL with the raw query (null for none); the attribute
   * profileIdKey carries the same profile id beside the URL.
   */
  private static Request request(final String profileId, final String query) {
    final Request request = new Request(Method.POST, new Reference(root() + "staging/profiles/" + profileId, query, ""), null);
    request.getAttributes().put("profileIdKey", profileId);
    return request;
  }

  @Test
  void workflowStepsWorkBehindTheLicenceCheck() throws Exception {
    // Through this proxy, start, close, release and drop run their tasks and wait for them, so
    // each state read right after a post sees the finished step.
    final StagingManager manager = behindLicence();
    final WStartResource start = new WStartResource()
    {
      @Override
      protected void ensureLicenseValid() {
      }

      @Override
      protected StagingManager getStagingManager() {
        return manager;
      }
    };
    // Of the query tag_build=42&other=x, only the tag_ parameter becomes a user condition, with
    // its prefix removed (type build, value 42), hence exactly one condition.
    final StagingPromoteDTO started = ((StagingPromoteResponseDTO) start.post(null,
        request(profile.getId(), "tag_build=42&other=x"), null, step(null, "Build 42"))).getData();
    final String id = started.getStagedRepositoryId();
    final CStageRepository repository = lookup(StagingManager.class).getStageRepositoryById(id);
    // Explicitly created is true because the proxy's startStaging marks its task explicit, unlike
    // open(), which passes false.
    assertEquals("open Build 42 true", repository.getState() + " " + repository.getDescription() + " "
        + repository.isExplicitlyCreated());
    assertEquals("build=42", repository.getUserConditions().get(0).getType() + "=" + repository.getUserConditions().get(0).getValue());
    assertEquals(1, repository.getUserConditions().size());
    // An unknown profile makes start throw a StagingResourceException whose status is 404.
    final StagingResourceException unknown = assertThrows(StagingResourceException.class,
        () -> start.post(null, request("nope", null), null, step(null, null)));
    assertEquals("404 Cannot create Staging Repository, profile with id 'nope' does not exist.",
        unknown.getStatus().getCode() + " " + unknown.getMessage());

    // Stores a jar and a pom, with checksum files, into the open repository before it is closed.
    deploy(id, "started", true);
    new WFinishResource()
    {
      @Override
      protected void ensureLicenseValid() {
      }

      @Override
      protected StagingManager getStagingManager() {
        return manager;
      }
    }.post(null, request(profile.getId(), null), null, step(id, "Closed by REST"));
    assertEquals("closed", state(id));

    // the profile names its promotion target, so the one asked for is not passed on
    final StagingPromoteRequestDTO promote = step(id, "Released by REST");
    // The target "nope" is ignored: the release below still lands in releases, the promotion
    // target the profile's read showed.
    promote.getData().setTargetRepositoryId("nope");
    new WPromoteResource()
    {
      @Override
      protected void ensureLicenseValid() {
      }

      @Override
      protected StagingManager getStagingManager() {
        return manager;
      }
    }.post(null, request(profile.getId(), null), null, promote);
    assertEquals("released", state(id));
    // After the release the deployed jar can be read from releases itself.
    assertNotNull(repository("releases").retrieveItem(new ResourceStoreRequest("/org/example/started/1.0/started-1.0.jar")));

    // A second repository is opened and left open, so drop is exercised on a repository that was
    // never closed.
    final String dropped = open(profile, "deployment", "10.0.0.1").getId();
    new WDropResource()
    {
      @Override
      protected void ensureLicenseValid() {
      }

      @Override
      protected StagingManager getStagingManager() {
        return manager;
      }
    }.post(null, request(profile.getId(), null), null, step(dropped, "Dropped by REST"));
    // A dropped repository is no longer registered with the host.
    assertFalse(lookup(RepositoryRegistry.class).repositoryIdExists(dropped));
    // Only mails that name this repository are counted, and exactly one drop notice for it must
    // have been sent.
    assertEquals(1, mails("Staging Repository Dropped").stream().filter(m -> m.contains(dropped)).count());
  }
}
